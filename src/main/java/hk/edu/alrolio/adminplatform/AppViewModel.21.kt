package hk.edu.alrolio.adminplatform

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import hk.edu.alrolio.adminplatform.data.TtcRepository
import hk.edu.alrolio.adminplatform.data.network.ApiException
import java.io.File
import kotlinx.coroutines.launch

class AppViewModel(
    application: Application,
    internal val repository: TtcRepository,
) : AndroidViewModel(application) {
    fun loadSchoolCalendar(startYear: Int?, month: Int) {
        viewModelScope.launch {
            val token = currentAppAccessToken.trim()
            // A blank token returns before isLoading is set, so no spinner appears.
            if (token.isEmpty()) return@launch
            schoolCalendarUiState = schoolCalendarUiState.copy(isLoading = true, errorMessage = null)
            try {
                val response = repository.schoolCalendar(token, startYear, month)
                val days = response.days.orEmpty()
                val selected = schoolCalendarUiState.selectedDate
                // LocalDate.toString gives ISO yyyy-MM-dd, so "today" matches only if day.date
                // uses the same format.
                val today = java.time.LocalDate.now().toString()
                // Keep the current selection if still present, otherwise prefer today, then the first day
                val nextSelected = when {
                    days.any { it.date == selected } -> selected
                    days.any { it.date == today } -> today
                    else -> days.firstOrNull()?.date
                }
                // This builds a new state instead of copying, so any other fields go back to their
                // defaults.
                schoolCalendarUiState = SchoolCalendarUiState(
                    response = response,
                    selectedDate = nextSelected,
                    isLoading = false,
                )
            } catch (error: ApiException) {
                // Unauthorized goes to the role handler instead of showing an error message.
                if (error.kind == ApiException.Kind.UNAUTHORIZED) {
                    handleCurrentRoleUnauthorized()
                } else {
                    schoolCalendarUiState = schoolCalendarUiState.copy(isLoading = false, errorMessage = error.toUserMessage())
                }
            } catch (error: Throwable) {
                schoolCalendarUiState = schoolCalendarUiState.copy(isLoading = false, errorMessage = error.toUserMessage())
            }
        }
    }

    fun selectSchoolCalendarDate(date: String) {
        schoolCalendarUiState = schoolCalendarUiState.copy(selectedDate = date)
    }

    // === Assignment board ===
    fun canCurrentStudentViewAssignmentBoard(): Boolean = studentUiState.className.isNotBlank()
    /**
     * Either permission is enough; with null permissions the result is false.
     */
    fun canCurrentTeacherManageAssignmentBoard(): Boolean =
        teacherSessionUiState.permissions?.canManageAssignmentBoard == true ||
            teacherSessionUiState.permissions?.canManageS1AssignmentBoard == true

    fun selectAssignmentBoardDate(date: String) {
        assignmentBoardUiState = assignmentBoardUiState.copy(
            selectedDate = date,
            selectedImageFile = null,
            errorMessage = null,
            successMessage = null,
        )
        // The class code defaults to the current selection.
        loadAssignmentBoard(date = date)
    }

    fun selectAssignmentBoardClasscode(classcode: String) {
        // Re-selecting the current class is a no-op, so it keeps the picked image and messages and
        // skips a reload. Date selection has no such guard and always reloads.
        if (classcode == assignmentBoardUiState.selectedClasscode) return
        assignmentBoardUiState = assignmentBoardUiState.copy(
            selectedClasscode = classcode,
            selectedImageFile = null,
            errorMessage = null,
            successMessage = null,
        )
        loadAssignmentBoard(classcode = classcode)
    }

    fun selectAssignmentBoardImage(file: File?) {
        assignmentBoardUiState = assignmentBoardUiState.copy(selectedImageFile = file, errorMessage = null, successMessage = null)
    }

    /**
     * The defaults are read from the state at call time, so a caller can override one argument and
     * keep the other.
     */
    fun loadAssignmentBoard(
        date: String = assignmentBoardUiState.selectedDate,
        classcode: String = assignmentBoardUiState.selectedClasscode,
    ) {
        viewModelScope.launch {
            val token = currentAppAccessToken.trim()
            if (token.isEmpty()) return@launch
            // selectedDate is set before the request so the UI shows the requested date while
            // loading; the response's assignmentDate may still replace it.
            assignmentBoardUiState = assignmentBoardUiState.copy(loading = true, errorMessage = null, selectedDate = date)
            try {
                val response = repository.assignmentBoard(token, date, classcode)
                assignmentBoardUiState = assignmentBoardUiState.copy(
                    selectedDate = response.assignmentDate ?: date,
                    selectedClasscode = response.classcode ?: classcode,
                    availableClasscodes = response.availableClasscodes.orEmpty(),
                    canUpload = response.canUpload == true,
                    post = response.post,
                    loading = false,
                )
            } catch (error: ApiException) {
                if (error.kind == ApiException.Kind.UNAUTHORIZED) {
                    handleCurrentRoleUnauthorized()
                } else {
                    assignmentBoardUiState = assignmentBoardUiState.copy(loading = false, errorMessage = error.toUserMessage())
                }
            } catch (error: Throwable) {
                assignmentBoardUiState = assignmentBoardUiState.copy(loading = false, errorMessage = error.toUserMessage())
            }
        }
    }

    fun uploadAssignmentBoard() {
        viewModelScope.launch {
            val token = currentAppAccessToken.trim()
            val file = assignmentBoardUiState.selectedImageFile
            val classcode = assignmentBoardUiState.selectedClasscode
            // Upload quietly does nothing without a token, an image, a class code, or the server's
            // upload permission; no error message is set.
            if (token.isEmpty() || file == null || classcode.isBlank() || !assignmentBoardUiState.canUpload) return@launch
            assignmentBoardUiState = assignmentBoardUiState.copy(uploading = true, errorMessage = null, successMessage = null)
            try {
                val response = repository.uploadAssignmentBoard(token, assignmentBoardUiState.selectedDate, classcode, file)
                assignmentBoardUiState = assignmentBoardUiState.copy(
                    selectedClasscode = response.classcode ?: classcode,
                    availableClasscodes = response.availableClasscodes.orEmpty(),
                    canUpload = response.canUpload == true,
                    post = response.post,
                    selectedImageFile = null,
                    uploading = false,
                    successMessage = teacherCreateLocalized("Assignment board photo submitted.", "功課板相片已提交。"),
                )
            } catch (error: ApiException) {
                if (error.kind == ApiException.Kind.UNAUTHORIZED) {
                    handleCurrentRoleUnauthorized()
                } else {
                    assignmentBoardUiState = assignmentBoardUiState.copy(uploading = false, errorMessage = error.toUserMessage())
                }
            } catch (error: Throwable) {
                assignmentBoardUiState = assignmentBoardUiState.copy(uploading = false, errorMessage = error.toUserMessage())
            }
        }
    }

    fun openTeacherSummons() {
        flow = AppFlow.TEACHER_SUMMONS
        // Loads only when nothing has been loaded and no load is running, so reopening keeps the
        // cached batches without refreshing.
        if (teacherSummonUiState.batches.isEmpty() && !teacherSummonUiState.isLoading) {
            loadTeacherSummons()
        }
    }

    fun backToTeacherSummons() {
        flow = AppFlow.TEACHER_SUMMONS
    }

}
