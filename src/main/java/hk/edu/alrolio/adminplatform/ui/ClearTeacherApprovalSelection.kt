package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Clears the selection via the view model; the argument-free call cannot fail here.
 */
private class ClearTeacherApprovalSelection(private val viewModel: AppViewModel) : () -> Unit {
  override fun invoke() = viewModel.clearTeacherApprovalSelection()
}
