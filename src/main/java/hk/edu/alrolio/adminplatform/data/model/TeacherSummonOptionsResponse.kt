/*
 * Gson model of the choices used to build a create request (timeslots, meeting times, venues,
 * message templates), plus today and a half-day flag.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only schoolDays and customStudentGroups are nullable lists, so callers must handle null as well
 * as empty.
 */
data class TeacherSummonOptionsResponse(
    @SerializedName("ok") val ok: Boolean?,
    @SerializedName("today") val today: String,
    @SerializedName("half_day_mode") val halfDayMode: Boolean,
    @SerializedName("school_days") val schoolDays: List<TeacherSummonSchoolDay>?,
    @SerializedName("timeslots") val timeslots: List<TeacherSummonTimeslot>,
    @SerializedName("meeting_times") val meetingTimes: List<TeacherSummonChoice>,
    @SerializedName("venues") val venues: List<TeacherSummonChoice>,
    @SerializedName("message_templates") val messageTemplates: List<String>,
    @SerializedName("custom_student_groups") val customStudentGroups: List<TeacherSummonCustomGroup>?,
)
