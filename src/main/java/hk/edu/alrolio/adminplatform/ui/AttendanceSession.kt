/*
 * Holds the attendance session state as Gson decodes it, with snake_case JSON keys renamed to
 * these properties.
 */
package hk.edu.alrolio.adminplatform.ui

import com.google.gson.annotations.SerializedName

data class AttendanceSession(
    val enabled: Boolean,
    @SerializedName("start_at") val start: String?,
    @SerializedName("deadline_at") val deadline: String?,
    @SerializedName("can_mark_reviewed") val canReview: Boolean,
)
