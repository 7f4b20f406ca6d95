package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Takes no arguments; every call forwards to goToParentLogin.
 */
private class GoToParentLogin14(private val viewModel: AppViewModel) : Function0<Unit> {
  override fun invoke() {
    viewModel.goToParentLogin()
  }
}
