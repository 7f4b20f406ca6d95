package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Every call triggers a refresh; this wrapper adds no debounce.
 */
private class RefreshTeacherApprovals(private val viewModel: AppViewModel) : () -> Unit {
  override fun invoke() = viewModel.refreshTeacherApprovals()
}
