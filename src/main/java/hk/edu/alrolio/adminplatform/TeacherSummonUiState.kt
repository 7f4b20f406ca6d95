/*
 * Holds, as one immutable value, everything a teacher summon screen shows. That covers loaded
 * batches and options, student search, teaching-group selection, the chosen students, meeting
 * date, time and venue inputs, and the loading, error and success status.
 */
package hk.edu.alrolio.adminplatform

import hk.edu.alrolio.adminplatform.data.model.TeacherGroupOption
import hk.edu.alrolio.adminplatform.data.model.TeacherStudentOption
import hk.edu.alrolio.adminplatform.data.model.TeacherSummonBatch
import hk.edu.alrolio.adminplatform.data.model.TeacherSummonOptionsResponse

/**
 * Every property is a val with a default, so the no-argument constructor gives an empty starting
 * state and updates are made with copy. Student search, group students and the screen as a whole
 * each have their own loading flag and nullable error.
 */
data class TeacherSummonUiState(
    val batches: List<TeacherSummonBatch> = emptyList(),
    val options: TeacherSummonOptionsResponse? = null,
    val selectedStudents: List<TeacherStudentOption> = emptyList(),
    val searchQuery: String = "",
    val searchResults: List<TeacherStudentOption> = emptyList(),
    val isStudentSearchLoading: Boolean = false,
    val studentSearchError: String? = null,
    val teachingGroups: List<TeacherGroupOption> = emptyList(),
    val selectedGroupName: String = "",
    val selectedCustomGroupId: Int? = null,
    val groupStudents: List<TeacherStudentOption> = emptyList(),
    val isGroupStudentsLoading: Boolean = false,
    val groupStudentsError: String? = null,
    val selectedDate: String = "",
    val selectedTimeslot: String = "",
    val selectedMeetingTime: String = "",
    val otherMeetingTime: String = "",
    val selectedVenue: String = "",
    val otherVenue: String = "",
    val message: String = "",
    val submissionId: String = "",
    val isLoading: Boolean = false,
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null,
    val successMessage: String? = null,
)
