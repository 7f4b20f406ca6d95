package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Same forwarding as Logout145 and Logout148; each call invokes logout.
 */
private class Logout130(private val viewModel: AppViewModel) : Function0<Unit> {
  override fun invoke() {
    viewModel.logout()
  }
}
