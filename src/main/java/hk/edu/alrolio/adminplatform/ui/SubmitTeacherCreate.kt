package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Each invocation submits again; this wrapper does not guard against repeats.
 */
private class SubmitTeacherCreate(private val viewModel: AppViewModel) : () -> Unit {
  override fun invoke() = viewModel.submitTeacherCreate()
}
