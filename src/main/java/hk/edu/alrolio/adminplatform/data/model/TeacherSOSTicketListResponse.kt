package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * 响应: { ok, tickets, page, next_page, total }
 */
data class TeacherSOSTicketListResponse(
    @SerializedName("ok")
    val ok: Boolean?,
    @SerializedName("tickets")
    val tickets: List<TeacherSOSTicket>?,
    @SerializedName("page")
    val page: Int?,
    @SerializedName("next_page")
    val nextPage: Int?,
    @SerializedName("total")
    val total: Int?,
)
