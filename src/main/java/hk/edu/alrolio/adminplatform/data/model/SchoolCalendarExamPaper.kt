package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * Times are HH:mm. venue is free text that venueDetails() splits into rooms; notes defaults to
 * none only when a paper is built in Kotlin.
 */
data class SchoolCalendarExamPaper(
    @SerializedName("id") val id: Int,
    @SerializedName("start_time") val startTime: String,
    @SerializedName("end_time") val endTime: String,
    @SerializedName("class_group") val classGroup: String,
    @SerializedName("subject") val subject: String,
    @SerializedName("venue") val venue: String,
    @SerializedName("paper") val paper: String,
    @SerializedName("notes") val notes: String = "",
)
