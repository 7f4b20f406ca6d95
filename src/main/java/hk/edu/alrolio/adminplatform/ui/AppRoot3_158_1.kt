package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Receiver cast cannot fail, since the constructor only accepts an AppViewModel.
 */
internal class AppRoot3_158_1(
    viewModel: AppViewModel
) : FunctionReferenceImpl(
    0,
    viewModel,
    AppViewModel::class.java,
    "logout",
    "logout()V",
    0
), () -> Any? {
    override fun invoke() {
        (this.receiver as AppViewModel).logout()
    }
}
