/*
 * Adapts the view model's logout into a no-argument callback returning Unit.
 */
package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

private class LogoutAction4(private val viewModel: AppViewModel) : Function0<Unit> {
  override fun invoke() {
    viewModel.logout()
  }
}
