package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Forwards the mine-only toggle value to updateTeacherRecordsMineOnly unchanged.
 */
internal class UpdateTeacherRecordsMineOnlyAction(
    private val viewModel: AppViewModel,
) : (Boolean) -> Unit {
    override fun invoke(mineOnly: Boolean) = viewModel.updateTeacherRecordsMineOnly(mineOnly)
}
