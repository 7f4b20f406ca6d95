package hk.edu.alrolio.adminplatform

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import hk.edu.alrolio.adminplatform.data.TtcRepository
import hk.edu.alrolio.adminplatform.data.network.ApiException
import kotlinx.coroutines.launch

/**
 * Holds teacher session and screen state and moves the app between flows. Each load reads the
 * access token first and sends the user to teacher login when it is blank.
 */
class AppViewModel(
    application: Application,
    internal val repository: TtcRepository
) : AndroidViewModel(application) {
    private var teacherAccessToken: String = ""
    private var teacherStudentProfileNumber: String? = null
    private var teacherStudentProfileTermKey = "current"
    private var teacherStudentProfileReturnFlow = AppFlow.TEACHER_RECORDS
    fun loadTeacherRecords(showLoading: Boolean) {
        viewModelScope.launch { loadTeacherRecordsInternal(showLoading) }
    }

    internal suspend fun loadTeacherRecordsInternal(showLoading: Boolean, navigateToRecords: Boolean = true) {
        val token = teacherAccessToken.trim()
        if (token.isEmpty()) {
            flow = AppFlow.TEACHER_LOGIN
            return
        }
        // The create screen is never replaced by the loading screen, so a refresh started from it
        // leaves the form on screen.
        if (showLoading && flow != AppFlow.TEACHER_CREATE) {
            flow = AppFlow.LOADING
            teacherRecordsUiState = teacherRecordsUiState.copy(isLoading = true, errorMessage = null, successMessage = null)
        }
        try {
            val state = teacherRecordsUiState
            val response = repository.teacherRecords(
                accessToken = token,
                search = state.query,
                status = state.statusFilter,
                mine = state.mineOnly,
                language = language.raw,
                page = 1,
                pageSize = 20
            )
            // Copies from the state as it is after the request, not the earlier snapshot. Missing
            // response fields become an empty list, page 1 and no next page.
            teacherRecordsUiState = teacherRecordsUiState.copy(
                records = response.records.orEmpty(),
                isLoading = false,
                page = response.page ?: 1,
                hasNext = response.hasNext ?: false
            )
            if (navigateToRecords && flow != AppFlow.TEACHER_CREATE) flow = AppFlow.TEACHER_RECORDS
        } catch (e: ApiException) {
            // A rejected token ends the session and shows login instead of an error message.
            if (e.kind == ApiException.Kind.UNAUTHORIZED) {
                clearTeacherSession()
                flow = AppFlow.TEACHER_LOGIN
            } else {
                teacherRecordsUiState = teacherRecordsUiState.copy(isLoading = false, errorMessage = e.toUserMessage())
                if (navigateToRecords && flow != AppFlow.TEACHER_CREATE) flow = AppFlow.TEACHER_RECORDS
            }
        } catch (e: Throwable) {
            teacherRecordsUiState = teacherRecordsUiState.copy(isLoading = false, errorMessage = e.toUserMessage())
            if (navigateToRecords && flow != AppFlow.TEACHER_CREATE) flow = AppFlow.TEACHER_RECORDS
        }
    }

    fun refreshTeacherRecords() {
        viewModelScope.launch { loadTeacherRecordsInternal(showLoading = false) }
    }

    /**
     * Null permissions count as no access.
     */
    fun canCurrentTeacherViewMyClass(): Boolean = teacherSessionUiState.permissions?.hasMyClasses == true

    fun openTeacherMyClass() {
        viewModelScope.launch {
            // Does nothing when the teacher lacks the permission, so the flow does not change.
            if (!canCurrentTeacherViewMyClass()) return@launch
            loadTeacherMyClassInternal(className = null, showLoading = true)
        }
    }

    fun loadTeacherMyClass(className: String?, showLoading: Boolean = false) {
        viewModelScope.launch { loadTeacherMyClassInternal(className = className, showLoading = showLoading) }
    }

    fun refreshTeacherMyClass() {
        loadTeacherMyClass(
            className = teacherMyClassUiState.selectedClassName.takeIf { it.isNotBlank() },
            showLoading = false
        )
    }

    private suspend fun loadTeacherMyClassInternal(className: String?, showLoading: Boolean) {
        val token = teacherAccessToken.trim()
        if (token.isEmpty()) {
            flow = AppFlow.TEACHER_LOGIN
            return
        }
        if (showLoading) flow = AppFlow.LOADING
        teacherMyClassUiState = teacherMyClassUiState.copy(isLoading = true, errorMessage = null)
        try {
            val response = repository.teacherMyClass(
                accessToken = token,
                className = className,
                language = language.raw
            )
            // Replaced whole rather than copied, so any earlier error message is dropped.
            teacherMyClassUiState = TeacherMyClassUiState(
                academicYear = response.academicYear,
                classes = response.classes,
                selectedClassName = response.selectedClass.className,
                studentCount = response.studentCount,
                students = response.students,
                isLoading = false
            )
            flow = AppFlow.TEACHER_MY_CLASS
        } catch (e: ApiException) {
            if (e.kind == ApiException.Kind.UNAUTHORIZED) {
                clearTeacherSession()
                flow = AppFlow.TEACHER_LOGIN
            } else {
                teacherMyClassUiState = teacherMyClassUiState.copy(isLoading = false, errorMessage = e.toUserMessage())
                flow = AppFlow.TEACHER_MY_CLASS
            }
        } catch (e: Throwable) {
            teacherMyClassUiState = teacherMyClassUiState.copy(isLoading = false, errorMessage = e.toUserMessage())
            flow = AppFlow.TEACHER_MY_CLASS
        }
    }

    fun openTeacherStudentProfile(studentNumber: String, returnTo: AppFlow) {
        val number = studentNumber.trim()
        // A blank number is ignored and leaves all state unchanged.
        if (number.isEmpty()) return
        teacherStudentProfileNumber = number
        teacherStudentProfileTermKey = "current"
        // Only the my-class screen is kept as a return target; every other caller returns to
        // records.
        teacherStudentProfileReturnFlow = when (returnTo) {
            AppFlow.TEACHER_MY_CLASS -> AppFlow.TEACHER_MY_CLASS
            else -> AppFlow.TEACHER_RECORDS
        }
        // Reset before switching flow so the previous student's profile is not shown while the new
        // one loads.
        teacherStudentProfileUiState = StudentUiState()
        flow = AppFlow.TEACHER_STUDENT_PROFILE
        viewModelScope.launch { loadTeacherStudentProfileInternal("current") }
    }

}
