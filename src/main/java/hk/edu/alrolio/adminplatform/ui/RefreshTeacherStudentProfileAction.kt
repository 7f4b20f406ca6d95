package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Each call reaches the view model; no guard against overlapping refreshes here.
 */
private class RefreshTeacherStudentProfileAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refreshTeacherStudentProfile()
    }
}
