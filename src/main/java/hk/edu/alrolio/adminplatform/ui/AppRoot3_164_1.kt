package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The Int is forwarded unchecked; negative or unknown values go straight to
 * markAppNotificationRead.
 */
private class AppRoot3_164_1(
    viewModel: AppViewModel
) : FunctionReferenceImpl(
    1,
    viewModel,
    AppViewModel::class.java,
    "markAppNotificationRead",
    "markAppNotificationRead(I)V",
    0
), (Int) -> Unit {
    override fun invoke(p1: Int) {
        (this.receiver as AppViewModel).markAppNotificationRead(p1)
    }
}
