package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * mode is "deleted" when the record is gone and "delete_requested" when an admin must approve;
 * alreadyPending tells a repeated request. Gson leaves any missing key null.
 */
data class TeacherRecordDeleteResponse(
    @SerializedName("mode") val mode: String?,
    @SerializedName("already_pending") val alreadyPending: Boolean?,
    @SerializedName("message") val message: String?,
)
