package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Same as Logout130; a separate callback bound to its own view model.
 */
private class Logout145(private val viewModel: AppViewModel) : Function0<Unit> {
  override fun invoke() {
    viewModel.logout()
  }
}
