package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Passes the text and both optional files through unchanged, in that order.
 */
private class SendTeacherSOSTicketMessage127(private val viewModel: AppViewModel) : Function3<String, java.io.File?, java.io.File?, Unit> {
  override fun invoke(p1: String, p2: java.io.File?, p3: java.io.File?) {
    viewModel.sendTeacherSOSTicketMessage(p1, p2, p3)
  }
}
