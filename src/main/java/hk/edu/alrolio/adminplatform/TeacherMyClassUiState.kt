/*
 * Holds screen state for a teacher's classes: academic year, class options, selected class,
 * student count and rows, and loading or error status.
 */
package hk.edu.alrolio.adminplatform

import hk.edu.alrolio.adminplatform.data.model.TeacherMyClassOption
import hk.edu.alrolio.adminplatform.data.model.TeacherMyClassStudentRow

/**
 * Every field has a default, so a no-argument instance is an empty, idle, error-free state.
 */
data class TeacherMyClassUiState(
    val academicYear: String = "",
    val classes: List<TeacherMyClassOption> = emptyList(),
    val selectedClassName: String = "",
    val studentCount: Int = 0,
    val students: List<TeacherMyClassStudentRow> = emptyList(),
    val isLoading: Boolean = false,
    val errorMessage: String? = null
)
