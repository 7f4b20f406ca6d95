package hk.edu.alrolio.adminplatform

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import hk.edu.alrolio.adminplatform.data.TtcRepository
import hk.edu.alrolio.adminplatform.data.network.ApiException
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var repository: TtcRepository
    private lateinit var teacherAccessToken: String


    /**
     * Teacher-side action: Approve (delete the record) or Reject (keep the record and
     * clear its delete-request flag) a pending delete request.
     */
    fun reviewTeacherDeleteRequest(deleteRequestId: Int, approve: Boolean) {
        viewModelScope.launch {
            // A blank token means there is no teacher session, so no request is sent.
            val accessToken = teacherAccessToken.trim()
            if (accessToken.isBlank()) return@launch
            val current = teacherApprovalUiState
            // Calls already in flight for this id are skipped, so a double tap sends one request.
            if (deleteRequestId in current.processingDeleteRequestIds) return@launch
            // The record id is read before the request because the pending entry is removed on
            // success; if the id is not in the list, the records stay as they are.
            val reviewedRecordId = current.pendingDeleteRequests
                .firstOrNull { it.id == deleteRequestId }
                ?.record
                ?.id

            teacherApprovalUiState = teacherApprovalUiState.copy(
                processingDeleteRequestIds = teacherApprovalUiState.processingDeleteRequestIds + deleteRequestId,
                feedbackMessage = null
            )

            try {
                if (approve) {
                    repository.teacherApproveDeleteRequest(
                        accessToken,
                        deleteRequestId,
                        teacherApprovalUiState.approvalNote
                    )
                } else {
                    repository.teacherRejectDeleteRequest(
                        accessToken,
                        deleteRequestId,
                        teacherApprovalUiState.approvalNote
                    )
                }
                // The note and selection are cleared only on success, so after a failure they are
                // kept for a retry.
                teacherApprovalUiState = teacherApprovalUiState.copy(
                    pendingDeleteRequests = teacherApprovalUiState.pendingDeleteRequests.filterNot { it.id == deleteRequestId },
                    selectedDeleteRequestIds = emptySet(),
                    approvalNote = ""
                )
                if (reviewedRecordId != null) {
                    val nextRecords = if (approve) {
                        teacherRecordsUiState.records.filterNot { it.id == reviewedRecordId }
                    } else {
                        teacherRecordsUiState.records.map { record ->
                            if (record.id != reviewedRecordId) record
                            else record.copy(
                                deleteRequested = false,
                                deleteRequestId = null
                            )
                        }
                    }
                    teacherRecordsUiState = teacherRecordsUiState.copy(
                        records = nextRecords
                    )
                }
            } catch (error: ApiException) {
                // An expired session goes to login instead of showing a message.
                if (error.kind == ApiException.Kind.UNAUTHORIZED) {
                    clearTeacherSession()
                    flow = AppFlow.TEACHER_LOGIN
                } else {
                    teacherApprovalUiState = teacherApprovalUiState.copy(
                        feedbackMessage = error.toUserMessage()
                    )
                }
            } catch (error: Throwable) {
                teacherApprovalUiState = teacherApprovalUiState.copy(
                    feedbackMessage = error.toUserMessage()
                )
            } finally {
                // This runs on success, failure or cancellation, so the id is always released and
                // the request can be reviewed again.
                teacherApprovalUiState = teacherApprovalUiState.copy(
                    processingDeleteRequestIds = teacherApprovalUiState.processingDeleteRequestIds - deleteRequestId
                )
            }
        }
    }
}
