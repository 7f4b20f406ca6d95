package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Forwards the status string unchanged, with no validation in this class.
 */
internal class UpdateTeacherRecordsStatusAction(
    private val viewModel: AppViewModel,
) : (String) -> Unit {
    override fun invoke(status: String) = viewModel.updateTeacherRecordsStatus(status)
}
