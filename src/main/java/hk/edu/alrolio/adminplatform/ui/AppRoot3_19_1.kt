package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * String argument is forwarded unchanged to timetableSessionExpired; this wrapper neither checks
 * nor logs it.
 */
private class AppRoot3_19_1(
    viewModel: AppViewModel
) : FunctionReferenceImpl(
    1,
    viewModel,
    AppViewModel::class.java,
    "timetableSessionExpired",
    "timetableSessionExpired(Ljava/lang/String;)V",
    0
), (String) -> Unit {
    override fun invoke(p1: String) {
        (this.receiver as AppViewModel).timetableSessionExpired(p1)
    }
}
