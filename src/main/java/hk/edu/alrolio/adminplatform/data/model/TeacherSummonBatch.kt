/*
 * Describes one summons batch decoded from JSON by Gson: the date, timeslot, meeting time and
 * venue, the message, its status and the students it covers.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * Raw keys such as timeslot, venue and status sit beside their display strings; student_count is a
 * separate field, not derived from the students list, and only createdAt may be null.
 */
data class TeacherSummonBatch(
    @SerializedName("batch_id")
    val batchId: String,
    @SerializedName("date")
    val date: String,
    @SerializedName("timeslot")
    val timeslot: String,
    @SerializedName("timeslot_label")
    val timeslotLabel: String,
    @SerializedName("meeting_time")
    val meetingTime: String,
    @SerializedName("venue")
    val venue: String,
    @SerializedName("venue_display")
    val venueDisplay: String,
    @SerializedName("message")
    val message: String,
    @SerializedName("status")
    val status: String,
    @SerializedName("status_display")
    val statusDisplay: String,
    @SerializedName("student_count")
    val studentCount: Int,
    @SerializedName("students")
    val students: List<TeacherSummonStudent>,
    @SerializedName("created_at")
    val createdAt: String?
)
