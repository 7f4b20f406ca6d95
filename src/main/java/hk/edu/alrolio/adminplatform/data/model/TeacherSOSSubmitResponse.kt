/*
 * Server reply to an SOS submission, parsed by Gson into fields that are all nullable.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * Even a parsed reply may lack ok or sosId, so success needs a null check, not just a non-null
 * object.
 */
data class TeacherSOSSubmitResponse(
    @SerializedName("ok") val ok: Boolean?,
    @SerializedName("sos_id") val sosId: Int?,
    @SerializedName("message") val message: String?,
    @SerializedName("recipient") val recipient: String?,
    @SerializedName("submitted_at") val submittedAt: String?,
    @SerializedName("delivery_warning") val deliveryWarning: String?,
    @SerializedName("ticket") val ticket: TeacherSOSTicket?
)
