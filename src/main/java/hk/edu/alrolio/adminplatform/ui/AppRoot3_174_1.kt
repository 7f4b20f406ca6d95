package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Keeps the viewModel reachable while anything still holds this callback.
 */
internal class AppRoot3_174_1(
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
