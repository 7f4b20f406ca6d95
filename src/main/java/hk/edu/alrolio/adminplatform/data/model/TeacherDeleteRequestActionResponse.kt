/*
 * Gson maps the reply to an action on a teacher delete request; absent keys read as null.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class TeacherDeleteRequestActionResponse(
    @SerializedName("ok") val ok: Boolean?,
    @SerializedName("status") val status: String?,
    @SerializedName("delete_request_id") val deleteRequestId: Int?,
    @SerializedName("record_id") val recordId: Int?,
)
