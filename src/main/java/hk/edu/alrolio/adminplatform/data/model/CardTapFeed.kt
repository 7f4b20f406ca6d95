/*
 * Models one student's card-tap feed for a date. Derived getters turn the nullable attendance list
 * into the states to show and into a flag for whether there is anything to show.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class CardTapFeed(
    val date: String,
    @SerializedName("student_number") val studentNumber: String,
    val events: List<CardTapEvent> = emptyList(),
    val truncated: Boolean = false,
    val attendance: List<CardAttendanceState>? = null,
) {
    val attendanceStates: List<CardAttendanceState>
        get() = attendance.orEmpty()

    val displayAttendanceStates: List<CardAttendanceState>
        get() = attendanceStates.filter {
            it.hasTeacherUpdate || it.teacherConfirmed || it.status in listOf("P", "L")
        }

    val hasDisplayContent: Boolean
        get() = events.isNotEmpty() || displayAttendanceStates.any {
            it.hasTeacherUpdate || it.teacherConfirmed
        }
}
