package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import hk.edu.alrolio.adminplatform.data.model.TeacherRecordRow

/**
 * Predicate over a row that returns canCurrentTeacherDelete's result unchanged.
 */
internal class CanCurrentTeacherDeleteAction(
    private val viewModel: AppViewModel,
) : (TeacherRecordRow) -> Boolean {
    override fun invoke(row: TeacherRecordRow): Boolean = viewModel.canCurrentTeacherDelete(row)
}
