package hk.edu.alrolio.adminplatform.ui

import androidx.compose.runtime.MutableState

import hk.edu.alrolio.adminplatform.data.model.TeacherSummonBatch

private class ToggleBatchExpanded(
    private val batch: TeacherSummonBatch,
    private val expandedId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Only one batch is expanded: tapping it again collapses, another batch replaces it.
        expandedId.value = if (expandedId.value == batch.batchId) null else batch.batchId
    }
}
