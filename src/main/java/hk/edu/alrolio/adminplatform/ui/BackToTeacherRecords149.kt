package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Same forwarding as BackToTeacherRecords129; holds no state besides the view model.
 */
private class BackToTeacherRecords149(private val viewModel: AppViewModel) : Function0<Unit> {
  override fun invoke() {
    viewModel.backToTeacherRecords()
  }
}
