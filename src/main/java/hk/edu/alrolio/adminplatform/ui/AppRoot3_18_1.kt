package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Each invocation calls resendOtp once; no cooldown or repeat guard exists here.
 */
private class AppRoot3_18_1(
    viewModel: AppViewModel
) : FunctionReferenceImpl(
    0,
    viewModel,
    AppViewModel::class.java,
    "resendOtp",
    "resendOtp()V",
    0
), () -> Unit {
    override fun invoke() {
        (this.receiver as AppViewModel).resendOtp()
    }
}
