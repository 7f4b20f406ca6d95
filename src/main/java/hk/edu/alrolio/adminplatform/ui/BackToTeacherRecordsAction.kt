package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Plain () -> Unit forwarder; repeated calls each reach the view model again.
 */
private class BackToTeacherRecordsAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.backToTeacherRecords()
    }
}
