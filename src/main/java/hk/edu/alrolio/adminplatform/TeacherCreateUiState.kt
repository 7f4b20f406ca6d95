/*
 * Holds, as one immutable snapshot, the whole state of a form for recording misconduct against
 * students: the chosen students, name search and teaching-group browsing (each with its own
 * loading and error fields), the misconduct type, category and id picked from the map rows, the
 * date, remarks and the submit outcome.
 */
package hk.edu.alrolio.adminplatform

import hk.edu.alrolio.adminplatform.data.model.TeacherGroupOption
import hk.edu.alrolio.adminplatform.data.model.TeacherMisconductMapRow
import hk.edu.alrolio.adminplatform.data.model.TeacherStudentOption

/**
 * Every field has a default, so a bare constructor call gives an empty form; incidentDateMillis
 * reads the clock each time a default instance is built, and copy() keeps the existing value.
 */
data class TeacherCreateUiState(
    val selectedStudents: List<TeacherStudentOption> = emptyList(),
    val searchQuery: String = "",
    val searchResults: List<TeacherStudentOption> = emptyList(),
    val isStudentSearchLoading: Boolean = false,
    val studentSearchError: String? = null,
    val teachingGroups: List<TeacherGroupOption> = emptyList(),
    val selectedGroupName: String = "",
    val groupStudents: List<TeacherStudentOption> = emptyList(),
    val isGroupStudentsLoading: Boolean = false,
    val groupStudentsError: String? = null,
    val misconductRows: List<TeacherMisconductMapRow> = emptyList(),
    val selectedTypeKey: String = "",
    val selectedCategoryKey: String = "",
    val selectedMisconductId: Int? = null,
    val consequenceToken: String = "W",
    val incidentDateMillis: Long = System.currentTimeMillis(),
    val remarks: String = "",
    val isSubmitting: Boolean = false,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val successMessage: String? = null
)
