package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Takes no arguments, so no value from the caller ever reaches openAppNotifications.
 */
private class AppRoot3_163_1(
    viewModel: AppViewModel
) : FunctionReferenceImpl(
    0,
    viewModel,
    AppViewModel::class.java,
    "openAppNotifications",
    "openAppNotifications()V",
    0
), () -> Unit {
    override fun invoke() {
        (this.receiver as AppViewModel).openAppNotifications()
    }
}
