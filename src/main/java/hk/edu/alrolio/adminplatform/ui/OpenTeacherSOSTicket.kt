package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Ticket id passes through unchanged, with no range or existence check.
 */
private class OpenTeacherSOSTicket(private val viewModel: AppViewModel) : (Int) -> Unit {
  override fun invoke(ticketId: Int) = viewModel.openTeacherSOSTicket(ticketId)
}
