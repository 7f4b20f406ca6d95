package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable because Gson leaves absent keys null; readers default to no records,
 * page 1 and no next page.
 */
data class TeacherRecordListResponse(
    @SerializedName("records") val records: List<TeacherRecordRow>?,
    @SerializedName("page") val page: Int?,
    @SerializedName("has_next") val hasNext: Boolean?,
)
