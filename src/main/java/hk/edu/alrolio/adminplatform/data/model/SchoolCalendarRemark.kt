package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * A negative id marks an exam stored as a plain remark.
 */
data class SchoolCalendarRemark(
    @SerializedName("id") val id: Int,
    @SerializedName("text") val text: String?,
)
