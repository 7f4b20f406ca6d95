/*
 * Gson maps one delete request into this row, nesting its requester and the targeted
 * TeacherRecordRow.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * Since id is a non-null Int, a missing key gives 0 rather than null.
 */
data class TeacherDeleteRequestRow(
    @SerializedName("id") val id: Int,
    @SerializedName("status") val status: String?,
    @SerializedName("request_note") val requestNote: String?,
    @SerializedName("created_at") val createdAt: String?,
    @SerializedName("requested_by") val requestedBy: TeacherDeleteRequestActor?,
    @SerializedName("record") val record: TeacherRecordRow?,
)
