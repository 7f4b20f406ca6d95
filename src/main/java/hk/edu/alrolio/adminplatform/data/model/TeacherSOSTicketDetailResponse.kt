/*
 * Wraps a ticket reply in an ok flag and the ticket, both nullable.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class TeacherSOSTicketDetailResponse(
    @SerializedName("ok") val ok: Boolean?,
    @SerializedName("ticket") val ticket: TeacherSOSTicket?
)
