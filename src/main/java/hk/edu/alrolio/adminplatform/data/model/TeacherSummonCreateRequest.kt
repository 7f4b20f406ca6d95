/*
 * Holds the payload for creating a batch, with Gson writing each property under the snake_case key
 * in its annotation.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter is non-null, so callers must pass a string even for fields they leave unused,
 * such as otherVenue.
 */
data class TeacherSummonCreateRequest(
    @SerializedName("student_ids") val studentIds: List<Int>,
    @SerializedName("date") val date: String,
    @SerializedName("timeslot") val timeslot: String,
    @SerializedName("meeting_time") val meetingTime: String,
    @SerializedName("other_meeting_time") val otherMeetingTime: String,
    @SerializedName("venue") val venue: String,
    @SerializedName("other_venue") val otherVenue: String,
    @SerializedName("message") val message: String,
    @SerializedName("batch_id") val batchId: String,
)
