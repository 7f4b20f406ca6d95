package hk.edu.alrolio.adminplatform

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import hk.edu.alrolio.adminplatform.data.TtcRepository
import hk.edu.alrolio.adminplatform.data.model.TeacherStudentOption
import hk.edu.alrolio.adminplatform.data.network.ApiException
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = TtcRepository()

    private var teacherAccessToken: String = ""

    private suspend fun loadTeacherCreateLookupsIfNeededInternal() {
        // A blank or whitespace-only token counts as logged out, so the flow switches to login and
        // nothing is fetched.
        val token = teacherAccessToken.trim().takeIf { it.isNotEmpty() } ?: run {
            flow = AppFlow.TEACHER_LOGIN
            return
        }
        teacherCreateUiState = teacherCreateUiState.copy(loadingLookups = true, error = null)
        try {
            // Both lookups are fetched in parallel.
            val mapDeferred = viewModelScope.async { repository.teacherMisconductMap(token) }
            val groupsDeferred = viewModelScope.async { repository.teacherTeachingGroups(token) }
            // Both requests are started before either await. A failure in the first one is thrown
            // here and handled by the catch blocks below.
            val misconducts = mapDeferred.await()
            val groups = groupsDeferred.await()
            teacherCreateUiState = teacherCreateUiState.copy(
                loadingLookups = false,
                misconductMap = misconducts,
                teachingGroups = groups,
            )
        } catch (e: ApiException) {
            // An unauthorized response clears the stored session and returns to login instead of
            // showing an error. Other API failures are shown through error.
            if (e.kind == ApiException.Kind.UNAUTHORIZED) {
                clearTeacherSession()
                flow = AppFlow.TEACHER_LOGIN
            } else {
                teacherCreateUiState = teacherCreateUiState.copy(loadingLookups = false, error = e.toUserMessage())
            }
        } catch (e: Throwable) {
            teacherCreateUiState = teacherCreateUiState.copy(loadingLookups = false, error = e.toUserMessage())
        }
    }

    fun updateTeacherCreateSearchQuery(value: String) {
        teacherCreateUiState = teacherCreateUiState.copy(
            searchQuery = value,
            searchResults = if (value.trim().length < 2) emptyList() else teacherCreateUiState.searchResults,
            searchError = null,
        )
    }

    fun clearTeacherStudentSearch() {
        teacherCreateUiState = teacherCreateUiState.copy(
            searchQuery = "",
            searchResults = emptyList(),
            searchLoading = false,
            searchError = null,
        )
    }

    fun clearTeacherGroupSelection() {
        teacherCreateUiState = teacherCreateUiState.copy(
            selectedGroup = "",
            groupStudents = emptyList(),
            loadingGroupStudents = false,
            groupStudentsError = null,
        )
    }

    fun searchTeacherStudents() {
        viewModelScope.launch {
            // Unlike the lookup load, a missing token here returns quietly without changing the
            // flow or the state.
            val token = teacherAccessToken.trim().takeIf { it.isNotEmpty() } ?: return@launch
            val q = teacherCreateUiState.searchQuery.trim()
            if (q.length < 2) {
                teacherCreateUiState = teacherCreateUiState.copy(searchResults = emptyList(), searchLoading = false)
                return@launch
            }
            // Old results are cleared before the request so they never appear alongside the
            // loading state.
            teacherCreateUiState = teacherCreateUiState.copy(searchLoading = true, searchResults = emptyList(), searchError = null)
            try {
                val results = repository.teacherLookupStudents(token, q)
                teacherCreateUiState = teacherCreateUiState.copy(searchLoading = false, searchResults = results)
            } catch (e: Throwable) {
                teacherCreateUiState = teacherCreateUiState.copy(searchLoading = false, searchResults = emptyList(), searchError = e.toUserMessage())
            }
        }
    }

    fun loadTeacherGroupStudents(subjectName: String) {
        viewModelScope.launch {
            val token = teacherAccessToken.trim().takeIf { it.isNotEmpty() } ?: return@launch
            // The selected group is set before the fetch, so it stays selected even when loading
            // its students fails.
            teacherCreateUiState = teacherCreateUiState.copy(
                selectedGroup = subjectName,
                loadingGroupStudents = true,
                groupStudents = emptyList(),
                groupStudentsError = null,
            )
            try {
                val students = repository.teacherGroupStudents(token, subjectName)
                teacherCreateUiState = teacherCreateUiState.copy(loadingGroupStudents = false, groupStudents = students)
            } catch (e: Throwable) {
                teacherCreateUiState = teacherCreateUiState.copy(
                    loadingGroupStudents = false,
                    groupStudents = emptyList(),
                    groupStudentsError = e.toUserMessage(),
                )
            }
        }
    }

    fun addTeacherSelectedStudent(student: TeacherStudentOption) {
        // Students are matched by value, so adding one that is already selected does nothing and
        // the first entry is kept.
        if (teacherCreateUiState.selectedStudents.any { it.value == student.value }) return
        teacherCreateUiState = teacherCreateUiState.copy(selectedStudents = teacherCreateUiState.selectedStudents + student)
    }

    fun removeTeacherSelectedStudent(student: TeacherStudentOption) {
        teacherCreateUiState = teacherCreateUiState.copy(
            selectedStudents = teacherCreateUiState.selectedStudents.filterNot { it.value == student.value },
        )
    }

}
