package hk.edu.alrolio.adminplatform

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import hk.edu.alrolio.adminplatform.data.SessionStore
import hk.edu.alrolio.adminplatform.data.TtcRepository
import hk.edu.alrolio.adminplatform.data.network.ApiException
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val sessionStore = SessionStore(application)
    private val repository = TtcRepository()

    private var teacherAccessToken: String = ""

    private fun processTeacherRecord(recordId: Int, approve: Boolean) {
        viewModelScope.launch {
            val token = teacherAccessToken.trim()
            // An empty or blank token makes this return before any loading state is set, so
            // nothing happens on screen.
            if (token.isEmpty()) return@launch
            teacherApprovalUiState = teacherApprovalUiState.copy(loading = true, error = null)
            try {
                val comment = teacherApprovalUiState.approvalNote
                if (approve) {
                    repository.teacherApproveSingle(token, recordId, comment)
                } else {
                    repository.teacherRejectSingle(token, recordId, comment)
                }
                teacherApprovalUiState = teacherApprovalUiState.copy(
                    approvalNote = "",
                    selectedIds = emptySet(),
                    loading = false
                )
                // After success both lists reload without a loading indicator, and the records
                // reload keeps the current screen.
                loadTeacherApprovalsInternal(showLoading = false)
                loadTeacherRecordsInternal(showLoading = false, navigateToRecords = false)
            } catch (error: ApiException) {
                // An unauthorized reply drops the stored teacher session and sends the user back
                // to login.
                if (error.kind == ApiException.Kind.UNAUTHORIZED) {
                    clearTeacherSession()
                    setFlow(AppFlow.TEACHER_LOGIN)
                } else {
                    teacherApprovalUiState = teacherApprovalUiState.copy(
                        loading = false,
                        error = toUserMessage(error)
                    )
                }
            } catch (error: Throwable) {
                teacherApprovalUiState = teacherApprovalUiState.copy(
                    loading = false,
                    error = toUserMessage(error)
                )
            }
        }
    }

    fun openTeacherCreate() {
        viewModelScope.launch {
            // Starts a blank form but carries over the teaching groups and misconduct rows already
            // loaded.
            teacherCreateUiState = TeacherCreateUiState(
                teachingGroups = teacherCreateUiState.teachingGroups,
                misconductRows = teacherCreateUiState.misconductRows
            )
            setFlow(AppFlow.TEACHER_CREATE)
            loadTeacherCreateLookupsIfNeededInternal()
        }
    }

    fun openTeacherCreateFromLoading() {
        // Only a non-blank stored token opens the create screen; otherwise the call does nothing.
        val token = sessionStore.teacherToken().trim()
        if (token.isEmpty()) return
        teacherAccessToken = token
        setSelectedRole(UserRole.TEACHER)
        teacherCreateUiState = TeacherCreateUiState(
            teachingGroups = teacherCreateUiState.teachingGroups,
            misconductRows = teacherCreateUiState.misconductRows
        )
        setFlow(AppFlow.TEACHER_CREATE)
        // The flow switches first, so the screen opens while the lookups load.
        viewModelScope.launch { loadTeacherCreateLookupsIfNeededInternal() }
    }

    fun backToTeacherRecords() {
        setFlow(AppFlow.TEACHER_RECORDS)
    }

    fun loadTeacherCreateLookupsIfNeeded() {
        viewModelScope.launch {
            loadTeacherCreateLookupsIfNeededInternal()
        }
    }
}
