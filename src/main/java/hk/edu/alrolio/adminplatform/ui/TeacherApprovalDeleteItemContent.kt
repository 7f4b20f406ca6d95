package hk.edu.alrolio.adminplatform.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import hk.edu.alrolio.adminplatform.Language
import hk.edu.alrolio.adminplatform.TeacherApprovalUiState
import hk.edu.alrolio.adminplatform.data.model.TeacherDeleteRequestRow

/**
 * pendingDeleteReview is one state shared by every card, not one per row.
 */
class TeacherApprovalDeleteItemContent(
    private val items: List<TeacherDeleteRequestRow>,
    private val state: TeacherApprovalUiState,
    private val language: Language,
    private val pendingDeleteReview: MutableState<TeacherDeleteRequestRow?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        val record = row.record
        // isProcessing is true only while this row's id is in processingDeleteRequestIds of the
        // state held by this instance.
        val isProcessing = row.id in state.processingDeleteRequestIds
        CardPanel(
            content = {
                TeacherApprovalDeleteCardContent(
                    record = record,
                    language = language,
                    row = row,
                    isProcessing = isProcessing,
                    pendingDeleteReview = pendingDeleteReview,
                )
            },
        )
    }
}
