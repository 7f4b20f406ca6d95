package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Takes no arguments, so login input must already sit in the view model.
 */
private class SubmitParentLogin13(private val viewModel: AppViewModel) : Function0<Unit> {
  override fun invoke() {
    viewModel.submitParentLogin()
  }
}
