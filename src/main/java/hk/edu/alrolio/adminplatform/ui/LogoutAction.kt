/*
 * Lets viewModel.logout be passed around as a plain () -> Unit callback.
 */
package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

internal class LogoutAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.logout()
    }
}
