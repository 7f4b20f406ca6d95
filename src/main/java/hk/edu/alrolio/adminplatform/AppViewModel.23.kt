package hk.edu.alrolio.adminplatform

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import hk.edu.alrolio.adminplatform.data.TtcRepository
import hk.edu.alrolio.adminplatform.data.model.TeacherStudentOption
import kotlinx.coroutines.launch

// This file holds one part of the AppViewModel class: the teacher summon handlers that search for
// students, manage the selected and group students, and update the summon form fields.
// Members used here but declared elsewhere in the class:
//   private fun Throwable.toUserMessage(): String
//   var teacherSummonUiState: TeacherSummonUiState (private set)
class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = TtcRepository(application)

    private var teacherAccessToken: String = ""

    fun searchTeacherSummonStudents() {
        viewModelScope.launch {
            val query = teacherSummonUiState.searchQuery.trim()
            val token = teacherAccessToken.trim()
            // A query under two characters after trimming, or a missing token, does nothing and
            // leaves earlier results and errors in place.
            if (query.length < 2 || token.isEmpty()) return@launch
            teacherSummonUiState = teacherSummonUiState.copy(studentSearching = true, studentSearchError = null)
            runCatching { repository.teacherLookupStudents(token, query) }
                .onSuccess { students -> teacherSummonUiState = teacherSummonUiState.copy(studentSearching = false, studentResults = students) }
                .onFailure { error -> teacherSummonUiState = teacherSummonUiState.copy(studentSearching = false, studentResults = emptyList(), studentSearchError = error.toUserMessage()) }
        }
    }

    fun clearTeacherSummonStudentLookup() {
        // Resets search and group choices but keeps selectedStudents.
        teacherSummonUiState = teacherSummonUiState.copy(searchQuery = "", studentResults = emptyList(), studentSearchError = null, selectedGroup = "", selectedCustomGroup = null, groupStudents = emptyList(), error = null)
    }

    fun loadTeacherSummonGroupStudents(groupKey: String) {
        viewModelScope.launch {
            val token = teacherAccessToken.trim()
            if (token.isEmpty()) return@launch
            // A group key and a custom group are mutually exclusive; the old list is cleared
            // before the request, so a failure shows an empty list with the error.
            teacherSummonUiState = teacherSummonUiState.copy(selectedGroup = groupKey, selectedCustomGroup = null, groupStudents = emptyList(), groupsLoading = true, error = null)
            runCatching { repository.teacherGroupStudents(token, groupKey) }
                .onSuccess { students -> teacherSummonUiState = teacherSummonUiState.copy(groupsLoading = false, groupStudents = students) }
                .onFailure { error -> teacherSummonUiState = teacherSummonUiState.copy(groupsLoading = false, error = error.toUserMessage()) }
        }
    }

    fun loadTeacherSummonCustomGroupStudents(groupId: Int) {
        viewModelScope.launch {
            val token = teacherAccessToken.trim()
            if (token.isEmpty()) return@launch
            // Mirrors the group-key load: clears selectedGroup so only the custom group is active.
            teacherSummonUiState = teacherSummonUiState.copy(selectedGroup = "", selectedCustomGroup = groupId, groupStudents = emptyList(), groupsLoading = true, error = null)
            runCatching { repository.teacherSummonCustomGroupStudents(token, groupId) }
                .onSuccess { students -> teacherSummonUiState = teacherSummonUiState.copy(groupsLoading = false, groupStudents = students) }
                .onFailure { error -> teacherSummonUiState = teacherSummonUiState.copy(groupsLoading = false, error = error.toUserMessage()) }
        }
    }

    fun addTeacherSummonStudent(student: TeacherStudentOption) {
        // Students are matched by value, so adding one already selected is a no-op.
        if (teacherSummonUiState.selectedStudents.any { it.value == student.value }) return
        teacherSummonUiState = teacherSummonUiState.copy(selectedStudents = teacherSummonUiState.selectedStudents + student)
    }

    fun addAllTeacherSummonGroupStudents() {
        val existing = teacherSummonUiState.selectedStudents.map { it.value }.toMutableSet()
        // Set.add returns false for values already present, so this keeps only students not yet
        // selected and also drops repeats within groupStudents itself, keeping the first
        // occurrence and the group order.
        val additions = teacherSummonUiState.groupStudents.filter { existing.add(it.value) }
        teacherSummonUiState = teacherSummonUiState.copy(selectedStudents = teacherSummonUiState.selectedStudents + additions)
    }

    fun removeTeacherSummonStudent(student: TeacherStudentOption) {
        teacherSummonUiState = teacherSummonUiState.copy(
            selectedStudents = teacherSummonUiState.selectedStudents.filterNot { it.value == student.value },
        )
    }

    fun updateTeacherSummonDate(value: String) {
        val selectedDay = teacherSummonUiState.options?.schoolDays.orEmpty().firstOrNull { it.date == value }
        val selectedTime = teacherSummonUiState.options?.timeslots.orEmpty().firstOrNull { it.code == teacherSummonUiState.selectedTimeslot }
        // A timeslot is cleared only when an availability flag is explicitly false; a null flag
        // keeps it. A date missing from schoolDays skips the half-day check, and with no matching
        // timeslot nothing is cleared.
        val timeAvailable = when {
            selectedTime == null -> true
            selectedDay?.isHalfDay == true && selectedTime.availableHalfDay == false -> false
            value == teacherSummonUiState.options?.today && selectedTime.availableToday == false -> false
            else -> true
        }
        teacherSummonUiState = teacherSummonUiState.copy(
            selectedDate = value,
            selectedTimeslot = if (timeAvailable) teacherSummonUiState.selectedTimeslot else "",
        )
    }

    fun updateTeacherSummonTimeslot(value: String) {
        teacherSummonUiState = teacherSummonUiState.copy(selectedTimeslot = value, saveError = null)
    }

    fun updateTeacherSummonMeetingTime(value: String) {
        teacherSummonUiState = teacherSummonUiState.copy(
            selectedMeetingTime = value,
            otherMeetingTime = if (value == "Other") teacherSummonUiState.otherMeetingTime else "",
            saveError = null,
        )
    }

    fun updateTeacherSummonOtherMeetingTime(value: String) {
        teacherSummonUiState = teacherSummonUiState.copy(otherMeetingTime = value, saveError = null)
    }

    fun updateTeacherSummonVenue(value: String) {
        teacherSummonUiState = teacherSummonUiState.copy(
            selectedVenue = value,
            otherVenue = if (value == "other") teacherSummonUiState.otherVenue else "",
            saveError = null,
        )
    }

    fun updateTeacherSummonOtherVenue(value: String) {
        teacherSummonUiState = teacherSummonUiState.copy(otherVenue = value, saveError = null)
    }

    fun updateTeacherSummonMessage(value: String) {
        // Longer input is cut to 2000 characters without notice.
        teacherSummonUiState = teacherSummonUiState.copy(message = value.take(2000), saveError = null)
    }

}
