package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Same forwarding as BackToTeacherRecordsAction; each copy is visible only in its file.
 */
private class BackToTeacherRecordsAction2(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.backToTeacherRecords()
    }
}
