package hk.edu.alrolio.adminplatform.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import hk.edu.alrolio.adminplatform.Language
import hk.edu.alrolio.adminplatform.data.model.TeacherSummonBatch

private class TeacherSummonItemContent(
    private val items: List<Any?>,
    private val language: Language,
    private val expandedIdState: MutableState<String?>,
    private val previewStudentState: MutableState<TeacherSummonStudentRecord?>
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Every item must be a TeacherSummonBatch, or this cast throws ClassCastException.
        val batch = items[index] as TeacherSummonBatch
        val expanded = expandedIdState.value == batch.batchId
        // Keyed on batch so the toggle captures the current batchId.
        val onExpandedChange = remember(batch) {
            {
                // Tapping the open batch collapses it and tapping another replaces it, so at most
                // one batch is expanded.
                expandedIdState.value = if (expandedIdState.value == batch.batchId) null else batch.batchId
            }
        }
        val onOpenStudent = remember {
            { student: TeacherSummonStudentRecord -> previewStudentState.value = student }
        }
        SummonBatchCard(
            language = language,
            batch = batch,
            expanded = expanded,
            onExpandedChange = onExpandedChange,
            onOpenStudent = onOpenStudent
        )
    }
}
