package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Forwards every string as-is, so empty or partial values reach onOtpChanged unfiltered.
 */
private class AppRoot3_16_1(
    viewModel: AppViewModel
) : FunctionReferenceImpl(
    1,
    viewModel,
    AppViewModel::class.java,
    "onOtpChanged",
    "onOtpChanged(Ljava/lang/String;)V",
    0
), (String) -> Unit {
    override fun invoke(p1: String) {
        (this.receiver as AppViewModel).onOtpChanged(p1)
    }
}
