package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Remarks are forwarded on every call, blank text included, without trimming.
 */
private class UpdateTeacherRemarks(private val viewModel: AppViewModel) : (String) -> Unit {
  override fun invoke(remarks: String) = viewModel.updateTeacherRemarks(remarks)
}
