package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Forwards the Int ticket argument unchanged, with no check in this class.
 */
private class OpenTeacherSOSTicket144(private val viewModel: AppViewModel) : Function1<Int, Unit> {
  override fun invoke(p1: Int) {
    viewModel.openTeacherSOSTicket(p1)
  }
}
