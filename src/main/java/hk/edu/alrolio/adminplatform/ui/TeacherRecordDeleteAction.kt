package hk.edu.alrolio.adminplatform.ui

import androidx.compose.runtime.MutableState
import hk.edu.alrolio.adminplatform.data.model.TeacherRecordRow

internal class TeacherRecordDeleteAction(
    private val row: TeacherRecordRow,
    private val pendingDelete: MutableState<TeacherRecordRow?>,
) : () -> Unit {
    /**
     * Only records the row as pending; this call deletes nothing itself.
     */
    override fun invoke() {
        pendingDelete.value = row
    }
}
