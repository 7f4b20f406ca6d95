package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * 响应: { ok, ticket, event, duplicate?, last_event_id? }
 */
data class TeacherSOSTicketEventResponse(
    @SerializedName("ok")
    val ok: Boolean?,
    @SerializedName("ticket")
    val ticket: TeacherSOSTicket?,
    @SerializedName("event")
    val event: TeacherSOSTicketEvent?,
    @SerializedName("duplicate")
    val duplicate: Boolean?,
    @SerializedName("last_event_id")
    val lastEventId: Int?,
)
