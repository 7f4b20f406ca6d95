/*
 * Immutable snapshot of the teacher approval screen: pending records and delete requests, the
 * selected or in-progress IDs, the note, paging and permission flags.
 */
package hk.edu.alrolio.adminplatform

import hk.edu.alrolio.adminplatform.data.model.TeacherDeleteRequestRow
import hk.edu.alrolio.adminplatform.data.model.TeacherRecordRow

data class TeacherApprovalUiState(
    val pendingRecords: List<TeacherRecordRow> = emptyList(),
    val pendingDeleteRequests: List<TeacherDeleteRequestRow> = emptyList(),
    val processingDeleteRequestIds: Set<Int> = emptySet(),
    val selectedRecordIds: Set<Int> = emptySet(),
    val approvalNote: String = "",
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val currentPage: Int = 1,
    val hasNext: Boolean = false,
    val canApprove: Boolean = false,
    val canReviewDeleteRequests: Boolean = false,
)
