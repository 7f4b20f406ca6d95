package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Separate from OpenTeacherCreateFromLoading, which calls a different view-model method.
 */
private class OpenTeacherCreate(private val viewModel: AppViewModel) : () -> Unit {
  override fun invoke() = viewModel.openTeacherCreate()
}
