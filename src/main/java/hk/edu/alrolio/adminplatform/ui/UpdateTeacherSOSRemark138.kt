package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Remark text goes straight to the view model, with no trimming here.
 */
private class UpdateTeacherSOSRemark138(private val viewModel: AppViewModel) : Function1<String, Unit> {
  override fun invoke(p1: String) {
    viewModel.updateTeacherSOSRemark(p1)
  }
}
