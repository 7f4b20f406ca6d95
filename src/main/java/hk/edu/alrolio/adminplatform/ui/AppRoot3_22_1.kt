package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Matches another addParentAccount binding; on the same viewModel both references compare equal.
 */
private class AppRoot3_22_1(
    viewModel: AppViewModel
) : FunctionReferenceImpl(
    0,
    viewModel,
    AppViewModel::class.java,
    "addParentAccount",
    "addParentAccount()V",
    0
), () -> Unit {
    override fun invoke() {
        (this.receiver as AppViewModel).addParentAccount()
    }
}
