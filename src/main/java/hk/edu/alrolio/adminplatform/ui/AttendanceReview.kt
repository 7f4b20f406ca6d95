/*
 * Review state; Gson maps reviewed_by to by and reviewed_at to at.
 */
package hk.edu.alrolio.adminplatform.ui

import com.google.gson.annotations.SerializedName

data class AttendanceReview(
    val reviewed: Boolean,
    @SerializedName("reviewed_by") val by: String,
    @SerializedName("reviewed_at") val at: String?
)
