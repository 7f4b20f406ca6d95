package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Takes an index, unlike the rowNumber used by the approve and reject wrappers.
 */
private class ToggleTeacherApprovalSelection(private val viewModel: AppViewModel) : (Int) -> Unit {
  override fun invoke(index: Int) = viewModel.toggleTeacherApprovalSelection(index)
}
