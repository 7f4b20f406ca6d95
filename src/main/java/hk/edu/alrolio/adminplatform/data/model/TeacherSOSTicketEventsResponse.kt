package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * 响应: { ok, ticket, events, next_after }
 */
data class TeacherSOSTicketEventsResponse(
    @SerializedName("ok")
    val ok: Boolean?,
    @SerializedName("ticket")
    val ticket: TeacherSOSTicket?,
    @SerializedName("events")
    val events: List<TeacherSOSTicketEvent>?,
    @SerializedName("next_after")
    val nextAfter: Int?,
)
