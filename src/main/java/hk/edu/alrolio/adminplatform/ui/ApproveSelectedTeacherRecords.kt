package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Acts on the view model's current selection, so toggles must happen first.
 */
private class ApproveSelectedTeacherRecords(private val viewModel: AppViewModel) : () -> Unit {
  override fun invoke() = viewModel.approveSelectedTeacherRecords()
}
