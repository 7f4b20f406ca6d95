package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Receiver is fixed at construction, so logout always targets that viewModel.
 */
private class AppRoot3_153_3_1(
    viewModel: AppViewModel
) : FunctionReferenceImpl(
    0,
    viewModel,
    AppViewModel::class.java,
    "logout",
    "logout()V",
    0
), () -> Unit {
    override fun invoke() {
        (this.receiver as AppViewModel).logout()
    }
}
