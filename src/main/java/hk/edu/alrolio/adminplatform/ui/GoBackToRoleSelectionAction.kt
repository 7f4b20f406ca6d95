package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Exposes goBackToRoleSelection as a no-argument callback for UI event handlers.
 * File-private callback; the view model captured at construction receives every call.
 */
internal class GoBackToRoleSelectionAction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.goBackToRoleSelection()
}
