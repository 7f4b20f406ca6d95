package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Signature must match the method's name and parameters for reference equality and reflection.
 */
private class AppRoot3_165_1(
    viewModel: AppViewModel
) : FunctionReferenceImpl(
    0,
    viewModel,
    AppViewModel::class.java,
    "markAllAppNotificationsRead",
    "markAllAppNotificationsRead()V",
    0
), () -> Unit {
    override fun invoke() {
        (this.receiver as AppViewModel).markAllAppNotificationsRead()
    }
}
