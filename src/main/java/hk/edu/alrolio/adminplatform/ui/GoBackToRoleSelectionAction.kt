package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Exposes goBackToRoleSelection as a no-argument callback for UI event handlers.
 */
internal class GoBackToRoleSelectionAction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.goBackToRoleSelection()
}
