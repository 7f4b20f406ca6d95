package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Forwards to backToTeacherRecords, with the same behaviour as BackToTeacherRecords149.
 */
private class BackToTeacherRecords129(private val viewModel: AppViewModel) : Function0<Unit> {
  override fun invoke() {
    viewModel.backToTeacherRecords()
  }
}
