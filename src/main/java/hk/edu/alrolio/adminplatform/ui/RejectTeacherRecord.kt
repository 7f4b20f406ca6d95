package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Mirrors ApproveTeacherRecord, taking the same row-number argument.
 */
private class RejectTeacherRecord(private val viewModel: AppViewModel) : (Int) -> Unit {
  override fun invoke(rowNumber: Int) = viewModel.rejectTeacherRecord(rowNumber)
}
