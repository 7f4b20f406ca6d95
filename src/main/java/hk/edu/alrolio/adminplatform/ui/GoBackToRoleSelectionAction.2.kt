package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * File-private callback; the view model captured at construction receives every call.
 */
private class GoBackToRoleSelectionAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.goBackToRoleSelection()
    }
}
