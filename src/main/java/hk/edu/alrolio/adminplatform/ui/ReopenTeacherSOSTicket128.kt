package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Holds no state of its own; every call forwards to reopenTeacherSOSTicket.
 */
private class ReopenTeacherSOSTicket128(private val viewModel: AppViewModel) : Function0<Unit> {
  override fun invoke() {
    viewModel.reopenTeacherSOSTicket()
  }
}
