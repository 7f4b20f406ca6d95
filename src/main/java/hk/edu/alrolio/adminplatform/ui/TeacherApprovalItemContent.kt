package hk.edu.alrolio.adminplatform.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import hk.edu.alrolio.adminplatform.Language
import hk.edu.alrolio.adminplatform.TeacherApprovalUiState
import hk.edu.alrolio.adminplatform.data.model.TeacherRecordRow

class TeacherApprovalItemContent(
    private val items: List<TeacherRecordRow>,
    private val language: Language,
    private val onToggleRecord: (String) -> Unit,
    private val state: TeacherApprovalUiState,
    private val onApproveSingle: (TeacherRecordRow) -> Unit,
    private val onRejectSingle: (TeacherRecordRow) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Reads the row at index; an index outside items throws. The row and every callback go to
        // the card content unchanged.
        val row = items[index]
        CardPanel(
            content = {
                TeacherApprovalCardContent(
                    row = row,
                    language = language,
                    onToggleRecord = onToggleRecord,
                    state = state,
                    onApproveSingle = onApproveSingle,
                    onRejectSingle = onRejectSingle,
                )
            },
        )
    }
}
