package hk.edu.alrolio.adminplatform

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import hk.edu.alrolio.adminplatform.data.TtcRepository
import hk.edu.alrolio.adminplatform.data.network.ApiException
import kotlinx.coroutines.launch

// Teacher approval flow: loading pending approvals, bulk-approving the selected records,
// and approving or rejecting a single record.
// Members used here but declared elsewhere in the class:
//   private fun setFlow(flow: AppFlow)
//   val language: Language
//   var teacherApprovalUiState: TeacherApprovalUiState
//   var teacherSessionUiState: TeacherSessionUiState
//   suspend fun loadTeacherRecordsInternal(showLoading: Boolean, navigateToRecords: Boolean)
//   private fun processTeacherRecord(recordId: Int, approve: Boolean)
//   private fun clearTeacherSession()
//   private fun Throwable.toUserMessage(): String
//   private fun ApiException.toUserMessage(): String
class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = TtcRepository(application)

    private var teacherAccessToken: String = ""

    /**
     * A blank or whitespace-only token sends the user to login without a network call.
     * UNAUTHORIZED clears the session; any other failure stays on the approval screen with a
     * message.
     */
    private suspend fun loadTeacherApprovalsInternal(showLoading: Boolean) {
        val token = teacherAccessToken.trim()
        if (token.isEmpty()) {
            setFlow(AppFlow.TEACHER_LOGIN)
            return
        }
        // A refresh passes false, so the current screen stays visible.
        if (showLoading) setFlow(AppFlow.LOADING)
        teacherApprovalUiState = teacherApprovalUiState.copy(
            isProcessing = true,
            errorMessage = null,
        )
        try {
            val lang = language.raw
            // Always fetches page 1 with 30 items. A missing page or hasNext falls back to 1 and
            // false.
            val envelope = repository.teacherPendingApprovals(token, lang, 1, 30)
            teacherApprovalUiState = teacherApprovalUiState.copy(
                approvalRequests = envelope.records ?: emptyList(),
                deleteRequests = envelope.deleteRequests ?: emptyList(),
                isProcessing = false,
                page = envelope.page ?: 1,
                hasNext = envelope.hasNext ?: false,
                canApprove = envelope.permissions?.canApprove ?: false,
                canReviewDeleteRequests = envelope.permissions?.canReviewDeleteRequests ?: false,
            )
            // If the response has no permissions, the session keeps its previous permissions
            // instead of losing them.
            teacherSessionUiState = teacherSessionUiState.copy(
                permissions = envelope.permissions ?: teacherSessionUiState.permissions,
            )
            setFlow(AppFlow.TEACHER_APPROVAL)
        } catch (e: ApiException) {
            if (e.kind == ApiException.Kind.UNAUTHORIZED) {
                clearTeacherSession()
                setFlow(AppFlow.TEACHER_LOGIN)
            } else {
                teacherApprovalUiState = teacherApprovalUiState.copy(
                    isProcessing = false,
                    errorMessage = e.toUserMessage(),
                )
                setFlow(AppFlow.TEACHER_APPROVAL)
            }
        } catch (e: Throwable) {
            teacherApprovalUiState = teacherApprovalUiState.copy(
                isProcessing = false,
                errorMessage = e.toUserMessage(),
            )
            setFlow(AppFlow.TEACHER_APPROVAL)
        }
    }

    fun refreshTeacherApprovals() {
        viewModelScope.launch {
            loadTeacherApprovalsInternal(showLoading = false)
        }
    }

    fun approveSelectedTeacherRecords() {
        viewModelScope.launch {
            val token = teacherAccessToken.trim()
            if (token.isEmpty()) return@launch
            // Ids are sent in ascending order. A missing token or empty selection returns without
            // changing any state.
            val ids = teacherApprovalUiState.selectedRecordIds.sorted()
            if (ids.isEmpty()) return@launch

            teacherApprovalUiState = teacherApprovalUiState.copy(
                isProcessing = true,
                errorMessage = null,
            )
            try {
                // The note is read from state when the call is made. Selection and note are
                // cleared only after success, so a failed request keeps both for a retry.
                repository.teacherApproveBulk(token, ids, teacherApprovalUiState.approvalNote)
                teacherApprovalUiState = teacherApprovalUiState.copy(
                    selectedRecordIds = emptySet(),
                    approvalNote = "",
                    isProcessing = false,
                )
                // Both lists are reloaded one after the other after a successful approval. The
                // approvals reload also sets the flow to the approval screen.
                loadTeacherApprovalsInternal(showLoading = false)
                loadTeacherRecordsInternal(showLoading = false, navigateToRecords = false)
            } catch (e: ApiException) {
                if (e.kind == ApiException.Kind.UNAUTHORIZED) {
                    clearTeacherSession()
                    setFlow(AppFlow.TEACHER_LOGIN)
                } else {
                    // Unlike the load path, a non-auth failure leaves the current flow unchanged.
                    teacherApprovalUiState = teacherApprovalUiState.copy(
                        isProcessing = false,
                        errorMessage = e.toUserMessage(),
                    )
                }
            } catch (e: Throwable) {
                teacherApprovalUiState = teacherApprovalUiState.copy(
                    isProcessing = false,
                    errorMessage = e.toUserMessage(),
                )
            }
        }
    }

    fun approveTeacherRecord(recordId: Int) {
        processTeacherRecord(recordId = recordId, approve = true)
    }

    fun rejectTeacherRecord(recordId: Int) {
        processTeacherRecord(recordId = recordId, approve = false)
    }
}
