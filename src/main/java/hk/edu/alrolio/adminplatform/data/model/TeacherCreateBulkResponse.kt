/*
 * Gson maps a bulk teacher-creation reply into this; every field is nullable, so any key absent
 * from the JSON reads as null.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class TeacherCreateBulkResponse(
    @SerializedName("ok") val ok: Boolean?,
    @SerializedName("created") val created: Int?,
    @SerializedName("pending_approval") val pendingApproval: Int?,
    @SerializedName("auto_approved") val autoApproved: Int?,
    @SerializedName("errors") val errors: List<String>?,
)
