package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Usable wherever a () -> Unit is expected; file-private, holds one view model.
 */
private class OpenTeacherMyClassAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.openTeacherMyClass()
    }
}
