package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * No arguments; which records count as "all" is left to the view model.
 */
private class SelectAllTeacherApprovals(private val viewModel: AppViewModel) : () -> Unit {
  override fun invoke() = viewModel.selectAllTeacherApprovals()
}
