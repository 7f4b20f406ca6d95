package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Reloads through the view model; this wrapper holds no ticket identity.
 */
private class RefreshTeacherSOSTicket(private val viewModel: AppViewModel) : () -> Unit {
  override fun invoke() = viewModel.refreshTeacherSOSTicket()
}
