package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Usable as a () -> Unit callback; file-private, holds one view model.
 */
private class OpenTeacherCreateAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.openTeacherCreate()
    }
}
