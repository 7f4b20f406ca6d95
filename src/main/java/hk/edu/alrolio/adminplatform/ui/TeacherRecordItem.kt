package hk.edu.alrolio.adminplatform.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import hk.edu.alrolio.adminplatform.Language
import hk.edu.alrolio.adminplatform.TeacherRecordsUiState
import hk.edu.alrolio.adminplatform.data.model.TeacherRecordRow

private class TeacherRecordItem(
    private val items: List<TeacherRecordRow>,
    private val language: Language,
    private val state: TeacherRecordsUiState,
    private val canDelete: (TeacherRecordRow) -> Boolean,
    private val onOpenStudentProfile: (String) -> Unit,
    private val onLoadMore: (Int) -> Unit,
    private val pendingDelete: MutableState<TeacherRecordRow?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        // Actions are remembered per row so the card gets the same callback objects across
        // recompositions.
        TeacherRecordCard(
            row,
            language,
            row.id in state.deletingRecordIds,
            canDelete(row),
            remember(row) { TeacherRecordDeleteAction(row, pendingDelete) },
            remember(row, onOpenStudentProfile) { TeacherRecordOpenProfileAction(row, onOpenStudentProfile) }
        )
        // Request the next page once the second-to-last record is shown
        if (index >= state.records.lastIndex - 1) {
            // With 20 records (lastIndex 19), rows 18 and 19 both launch, so onLoadMore can run
            // for each; keyed on row.id, recomposition alone does not relaunch.
            LaunchedEffect(row.id, remember(onLoadMore, row) { TeacherRecordLoadMoreEffect(onLoadMore, row) })
        }
    }
}
