package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Visible only in this file; the view-model call runs on each invocation.
 */
private class OpenTeacherCreateFromLoading(private val viewModel: AppViewModel) : () -> Unit {
  override fun invoke() = viewModel.openTeacherCreateFromLoading()
}
