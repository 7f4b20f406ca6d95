/*
 * Gson-mapped reply that lists a teacher's classes for an academic year, the selected class, and
 * that class's students.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * studentCount comes in as its own field and is not computed from the students list.
 */
data class TeacherMyClassResponse(
    @SerializedName("ok") val ok: Boolean?,
    @SerializedName("academic_year") val academicYear: String,
    @SerializedName("classes") val classes: List<TeacherMyClassOption>,
    @SerializedName("selected_class") val selectedClass: TeacherMyClassOption,
    @SerializedName("student_count") val studentCount: Int,
    @SerializedName("students") val students: List<TeacherMyClassStudentRow>,
)
