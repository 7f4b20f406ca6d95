package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Takes a row number, not a list index; it is forwarded unchanged.
 */
private class ApproveTeacherRecord(private val viewModel: AppViewModel) : (Int) -> Unit {
  override fun invoke(rowNumber: Int) = viewModel.approveTeacherRecord(rowNumber)
}
