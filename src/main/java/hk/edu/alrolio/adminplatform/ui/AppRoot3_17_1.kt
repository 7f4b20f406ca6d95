package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Passes no argument; verifyOtp gets nothing from this call but the receiver.
 */
private class AppRoot3_17_1(
    viewModel: AppViewModel
) : FunctionReferenceImpl(
    0,
    viewModel,
    AppViewModel::class.java,
    "verifyOtp",
    "verifyOtp()V",
    0
), () -> Unit {
    override fun invoke() {
        (this.receiver as AppViewModel).verifyOtp()
    }
}
