package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Each call reaches the view model; no debouncing or guarding happens here.
 */
private class RefreshTeacherMyClassAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refreshTeacherMyClass()
    }
}
