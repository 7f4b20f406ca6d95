package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Zero-argument callback that only delegates navigation back to the teacher records.
 */
private class BackToTeacherRecords(private val viewModel: AppViewModel) : () -> Unit {
  override fun invoke() = viewModel.backToTeacherRecords()
}
