package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Exposes refreshTeacherRecords as a no-argument callback for the UI.
 */
internal class RefreshTeacherRecordsAction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.refreshTeacherRecords()
}
