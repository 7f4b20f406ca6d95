package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-arity reference bound to viewModel; each call reaches the same instance's addParentAccount.
 */
private class AppRoot3_153_2_1(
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
