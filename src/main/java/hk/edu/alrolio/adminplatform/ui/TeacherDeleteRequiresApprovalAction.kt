package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import hk.edu.alrolio.adminplatform.data.model.TeacherRecordRow

/**
 * Predicate over a row that is true when teacherDeleteRequiresApproval says the delete needs
 * approval.
 */
internal class TeacherDeleteRequiresApprovalAction(
    private val viewModel: AppViewModel,
) : (TeacherRecordRow) -> Boolean {
    override fun invoke(row: TeacherRecordRow): Boolean =
        viewModel.teacherDeleteRequiresApproval(row)
}
