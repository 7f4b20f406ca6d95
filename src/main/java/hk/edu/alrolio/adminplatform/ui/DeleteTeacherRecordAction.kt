package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import hk.edu.alrolio.adminplatform.data.model.TeacherRecordRow

/**
 * Forwards the row to deleteTeacherRecord without checking canCurrentTeacherDelete itself.
 */
internal class DeleteTeacherRecordAction(
    private val viewModel: AppViewModel,
) : (TeacherRecordRow) -> Unit {
    override fun invoke(row: TeacherRecordRow) = viewModel.deleteTeacherRecord(row)
}
