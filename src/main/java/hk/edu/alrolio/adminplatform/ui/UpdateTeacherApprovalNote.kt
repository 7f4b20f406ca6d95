package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Note text passes through unchanged, including empty input.
 */
private class UpdateTeacherApprovalNote(private val viewModel: AppViewModel) : (String) -> Unit {
  override fun invoke(note: String) = viewModel.updateTeacherApprovalNote(note)
}
