/*
 * Lesson read via Gson, with the subject_code key mapped to subjectCode.
 */
package hk.edu.alrolio.adminplatform.ui

import com.google.gson.annotations.SerializedName

/**
 * Example: subject MATH, teacher null and room 4A describe as MATH · 4A.
 */
data class AttendanceLesson(
    @SerializedName("subject_code") val subjectCode: String?,
    val teacher: String?,
    val room: String?
) {
    /** "Subject · Teacher · Room" with empty parts skipped. */
    fun getDescription(): String =
        listOfNotNull(subjectCode, teacher, room).filter { it.isNotEmpty() }.joinToString(" · ")
}
