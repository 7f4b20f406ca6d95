package hk.edu.alrolio.adminplatform

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import hk.edu.alrolio.adminplatform.data.TtcRepository
import hk.edu.alrolio.adminplatform.data.model.TeacherRecordRow
import hk.edu.alrolio.adminplatform.data.model.isApproved
import hk.edu.alrolio.adminplatform.data.model.recordList
import hk.edu.alrolio.adminplatform.data.network.ApiException
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

// Teacher's student profile loading and term selection, the paging of teacher records,
// and the permission checks for deleting and approving records.
// Members used here but declared elsewhere in the class:
//   fun setFlow(flow: AppFlow)
//   val language: Language
//   fun setTeacherRecordsUiState(state: TeacherRecordsUiState)
//   val teacherRecordsUiState: TeacherRecordsUiState
//   fun setTeacherStudentProfileUiState(state: StudentUiState)
//   val teacherStudentProfileUiState: StudentUiState
//   val teacherSessionUiState: TeacherSessionUiState
//   fun clearTeacherSession()
//   fun normalizedStudentTermKey(raw: String): String
//   fun List<ConductRecord>.sortByNewestFirst(): List<ConductRecord>
//   fun Throwable.toUserMessage(): String
//   fun ApiException.toUserMessage(): String
private const val RECORDS_PAGE_SIZE = 20

class AppViewModel(application: Application) : AndroidViewModel(application) {
    internal val repository: TtcRepository
    private var teacherAccessToken: String = ""
    private var teacherStudentProfileNumber: String = ""
    private var teacherStudentProfileTermKey: String? = null
    private var teacherStudentProfileReturnFlow: AppFlow = AppFlow.TEACHER_ACTIONS

    fun refreshTeacherStudentProfile() {
        viewModelScope.launch {
            loadTeacherStudentProfileInternal(teacherStudentProfileTermKey)
        }
    }

    fun selectTeacherStudentProfileTerm(termKey: String) {
        // The key is normalized before it is stored, so a refresh asks for the same term as this
        // selection.
        val selectedTerm = normalizedStudentTermKey(termKey)
        teacherStudentProfileTermKey = selectedTerm
        viewModelScope.launch {
            loadTeacherStudentProfileInternal(selectedTerm)
        }
    }

    fun closeTeacherStudentProfile() {
        setFlow(teacherStudentProfileReturnFlow)
    }

    private suspend fun loadTeacherStudentProfileInternal(termKey: String?) {
        val token = teacherAccessToken.trim()
        if (token.isEmpty()) {
            setFlow(AppFlow.TEACHER_LOGIN)
            return
        }
        // With no student chosen, go back to the screen the profile was opened from.
        if (teacherStudentProfileNumber.isEmpty()) {
            setFlow(teacherStudentProfileReturnFlow)
            return
        }
        // Any load requested while one is running is dropped. A term picked meanwhile is still
        // stored, so a later refresh uses it.
        if (teacherStudentProfileUiState.isLoading) return
        teacherStudentProfileUiState = teacherStudentProfileUiState.copy(isLoading = true, error = null)
        try {
            val response = repository.teacherStudentProfile(token, teacherStudentProfileNumber, language.raw, termKey)
            // Escalation items stay only if their record or warning count is above zero, with null
            // counted as zero. The class number falls back to the student number. Only approved
            // records are listed, newest first.
            teacherStudentProfileUiState = teacherStudentProfileUiState.copy(
                selectedTermKey = termKey,
                studentName = response.student?.name.orEmpty(),
                className = response.student?.className.orEmpty(),
                classNo = response.student?.no ?: response.student?.studentNumber.orEmpty(),
                studentId = response.student?.studentNumber.orEmpty(),
                photoUrl = response.student?.photoUrl.orEmpty(),
                currentScore = response.conduct?.currentMark.orEmpty(),
                terms = response.scope?.terms.orEmpty(),
                selectedTerm = response.scope?.selectedTerm,
                escalationItems = response.escalation.orEmpty().filter { maxOf(it.recordCount ?: 0, it.warningCount ?: 0) > 0 },
                records = response.recordList().filter { it.isApproved() }.sortByNewestFirst(),
                isLoading = false,
                error = null,
            )
            setFlow(AppFlow.TEACHER_STUDENT_PROFILE)
        } catch (error: ApiException) {
            // An unauthorized reply ends the teacher session and returns to login instead of
            // showing an error.
            if (error.kind == ApiException.Kind.UNAUTHORIZED) {
                clearTeacherSession()
                setFlow(AppFlow.TEACHER_LOGIN)
            } else {
                teacherStudentProfileUiState = teacherStudentProfileUiState.copy(isLoading = false, error = error.toUserMessage())
                setFlow(AppFlow.TEACHER_STUDENT_PROFILE)
            }
        } catch (error: Throwable) {
            // Cancellation is rethrown so a cancelled load stops quietly instead of being shown as
            // an error message.
            if (error is CancellationException) throw error
            teacherStudentProfileUiState = teacherStudentProfileUiState.copy(isLoading = false, error = error.toUserMessage())
            setFlow(AppFlow.TEACHER_STUDENT_PROFILE)
        }
    }


    fun loadMoreTeacherRecordsIfNeeded(currentRecordId: Int) {
        viewModelScope.launch {
            val token = teacherAccessToken.trim()
            if (token.isEmpty()) return@launch
            val lastVisibleId = teacherRecordsUiState.records.lastOrNull()?.id ?: return@launch
            // The next page is fetched only when the row being shown is the last one loaded and
            // the server reported more pages.
            if (lastVisibleId != currentRecordId ||
                !teacherRecordsUiState.hasNext ||
                teacherRecordsUiState.isLoading
            ) {
                return@launch
            }

            teacherRecordsUiState = teacherRecordsUiState.copy(isLoadingMore = true)
            try {
                // Pages are numbered from the last one merged. After page 2 this asks for page 3,
                // with 20 rows.
                val nextPage = teacherRecordsUiState.currentPage + 1
                val data = repository.teacherRecords(
                    token = token,
                    query = teacherRecordsUiState.query,
                    status = teacherRecordsUiState.statusFilter,
                    mine = teacherRecordsUiState.mineOnly,
                    language = language.raw,
                    page = nextPage,
                    pageSize = RECORDS_PAGE_SIZE,
                )
                val mergedRecords = teacherRecordsUiState.records + data.records.orEmpty()
                teacherRecordsUiState = teacherRecordsUiState.copy(
                    records = mergedRecords,
                    isLoadingMore = false,
                    currentPage = data.page ?: nextPage,
                    hasNext = data.hasNext ?: false,
                )
            } catch (error: Throwable) {
                // On failure the records and page are unchanged, so reaching the end again retries
                // the same page.
                teacherRecordsUiState = teacherRecordsUiState.copy(isLoadingMore = false)
            }
        }
    }

    // Without an explicit flag on the row, special approvers and record admins may delete;
    // other teachers only the records they recorded themselves.
    fun canCurrentTeacherDelete(row: TeacherRecordRow): Boolean {
        // A flag set on the row overrides the local rules, whether it is true or false.
        row.canDelete?.let { return it }
        if (teacherSessionUiState.permissions?.isSpecialApprover == true) return true
        if (teacherSessionUiState.permissions?.isRecordAdmin == true) return true
        val websamsName = teacherSessionUiState.identity?.websamsName.orEmpty().trim()
        val recordedBy = row.recordedBy.orEmpty().trim()
        // Both names must be non-empty, so two blank names never count as a match.
        return websamsName.isNotEmpty() &&
            recordedBy.isNotEmpty() &&
            websamsName.equals(recordedBy, ignoreCase = true)
    }

    fun canCurrentTeacherApproveRecords(): Boolean {
        val permissions = teacherSessionUiState.permissions
        return permissions?.canApprove == true ||
            permissions?.isSpecialApprover == true ||
            permissions?.isRecordAdmin == true
    }

    fun teacherDeleteRequiresApproval(row: TeacherRecordRow): Boolean {
        row.deleteRequiresApproval?.let { return it }
        // Unless the row says otherwise, only approved records need approval to delete, and
        // special approvers and record admins never need it.
        if (!row.status.orEmpty().equals("approved", ignoreCase = true)) return false
        return teacherSessionUiState.permissions?.isSpecialApprover != true &&
            teacherSessionUiState.permissions?.isRecordAdmin != true
    }

}
