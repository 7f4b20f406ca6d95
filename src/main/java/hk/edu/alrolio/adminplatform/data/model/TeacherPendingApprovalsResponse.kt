/*
 * Gson fills this paged response with pending records, delete requests and the caller's
 * permissions, each read from its snake_case JSON key.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so callers must check for null before use, for example before iterating
 * records.
 */
data class TeacherPendingApprovalsResponse(
    @SerializedName("ok") val ok: Boolean?,
    @SerializedName("page") val page: Int?,
    @SerializedName("page_size") val pageSize: Int?,
    @SerializedName("num_pages") val numPages: Int?,
    @SerializedName("total_count") val totalCount: Int?,
    @SerializedName("has_next") val hasNext: Boolean?,
    @SerializedName("has_previous") val hasPrevious: Boolean?,
    @SerializedName("records") val records: List<TeacherRecordRow>?,
    @SerializedName("delete_requests") val deleteRequests: List<TeacherDeleteRequestRow>?,
    @SerializedName("permissions") val permissions: TeacherPermissions?,
)
