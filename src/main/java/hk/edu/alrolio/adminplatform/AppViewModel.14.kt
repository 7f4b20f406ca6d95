package hk.edu.alrolio.adminplatform

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import hk.edu.alrolio.adminplatform.data.model.TeacherRecordRow
import hk.edu.alrolio.adminplatform.data.network.ApiException
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    fun deleteTeacherRecord(row: TeacherRecordRow) {
        viewModelScope.launch {
            val token = teacherAccessToken.trim()
            // Without a token, nothing is sent and no message is shown.
            if (token.isEmpty()) return@launch
            if (!canCurrentTeacherDelete(row)) {
                setTeacherRecordsUiState(
                    teacherRecordsUiState.copy(
                        errorMessage = teacherCreateLocalized(
                            en = "You do not have permission to delete this record.",
                            zh = "你沒有權限刪除此紀錄。"
                        )
                    )
                )
                return@launch
            }
            // Skips a second delete of the same row while one is in flight; the id stays in
            // deletingRecordIds until the finally block runs.
            if (teacherRecordsUiState.deletingRecordIds.contains(row.id)) return@launch
            // Clears earlier messages so only this delete's outcome is shown.
            setTeacherRecordsUiState(
                teacherRecordsUiState.copy(
                    deletingRecordIds = teacherRecordsUiState.deletingRecordIds + row.id,
                    errorMessage = null,
                    infoMessage = null
                )
            )
            try {
                val response = repository.teacherDeleteRecord(token, row.id, "")
                // Mode is matched case-insensitively. A null or unknown mode leaves the list
                // unchanged and falls through to the server message.
                val mode = response.mode.orEmpty().lowercase()
                // "deleted" drops the row. "delete_requested" keeps it but flags it as awaiting
                // admin approval.
                val updatedRecords = when (mode) {
                    "deleted" -> teacherRecordsUiState.records.filterNot { it.id == row.id }
                    "delete_requested" -> teacherRecordsUiState.records.map { current ->
                        if (current.id == row.id) current.copy(isPendingDelete = false, isDeleteRequested = true) else current
                    }
                    else -> teacherRecordsUiState.records
                }
                val infoMessage = when {
                    mode == "delete_requested" && response.alreadyPending == true ->
                        teacherCreateLocalized(
                            en = "Delete request already submitted and waiting for admin approval.",
                            zh = "刪除申請已提交，正等待管理員批核。"
                        )
                    mode == "delete_requested" ->
                        teacherCreateLocalized(
                            en = "Delete request submitted. Waiting for admin approval.",
                            zh = "已提交刪除申請，等待管理員批核。"
                        )
                    mode == "deleted" ->
                        teacherCreateLocalized(
                            en = "Record deleted.",
                            zh = "紀錄已刪除。"
                        )
                    else -> response.message?.ifBlank {
                        teacherCreateLocalized("Action completed.", "操作已完成。")
                    } ?: teacherCreateLocalized("Action completed.", "操作已完成。")
                }
                setTeacherRecordsUiState(
                    teacherRecordsUiState.copy(
                        records = updatedRecords,
                        infoMessage = infoMessage
                    )
                )
            } catch (error: ApiException) {
                // An expired or rejected token ends the session and returns to login instead of
                // showing an error.
                if (error.kind == ApiException.Kind.UNAUTHORIZED) {
                    clearTeacherSession()
                    setFlow(AppFlow.TEACHER_LOGIN)
                } else {
                    setTeacherRecordsUiState(teacherRecordsUiState.copy(errorMessage = error.toUserMessage()))
                }
            } catch (error: Throwable) {
                setTeacherRecordsUiState(teacherRecordsUiState.copy(errorMessage = error.toUserMessage()))
            } finally {
                // Runs on every outcome, including the unauthorized path, so the row never stays
                // marked as deleting. It reads the state current at that moment, which keeps
                // changes made while the request was running.
                setTeacherRecordsUiState(
                    teacherRecordsUiState.copy(
                        deletingRecordIds = teacherRecordsUiState.deletingRecordIds - row.id
                    )
                )
            }
        }
    }
    fun updateTeacherApprovalNote(value: String) {
        setTeacherApprovalUiState(teacherApprovalUiState.copy(note = value))
    }

    fun toggleTeacherApprovalSelection(recordId: Int) {
        setTeacherApprovalUiState(
            teacherApprovalUiState.copy(
                selectedRecordIds = toggle(teacherApprovalUiState.selectedRecordIds, recordId)
            )
        )
    }

    fun selectAllTeacherApprovals() {
        setTeacherApprovalUiState(
            teacherApprovalUiState.copy(
                selectedRecordIds = teacherApprovalUiState.pendingRecords.map { it.id }.toSet()
            )
        )
    }

    fun clearTeacherApprovalSelection() {
        setTeacherApprovalUiState(teacherApprovalUiState.copy(selectedRecordIds = emptySet()))
    }
    fun loadTeacherApprovals(showLoading: Boolean) {
        viewModelScope.launch {
            // On denial, the error goes to the records screen state and the app switches to that
            // screen.
            if (!canCurrentTeacherApproveRecords()) {
                setTeacherRecordsUiState(
                    teacherRecordsUiState.copy(
                        errorMessage = teacherCreateLocalized(
                            en = "You do not have permission to approve records.",
                            zh = "你沒有權限批核紀錄。"
                        )
                    )
                )
                setFlow(AppFlow.TEACHER_RECORDS)
            } else {
                loadTeacherApprovalsInternal(showLoading = showLoading)
            }
        }
    }

    private var teacherAccessToken: String = ""
}
