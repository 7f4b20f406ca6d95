package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Usable as a () -> Unit callback; every call reaches the same view model.
 */
private class AddParentAccountAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.addParentAccount()
    }
}
