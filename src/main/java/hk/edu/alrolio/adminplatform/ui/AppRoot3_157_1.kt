package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Passes the date string through unchanged; this wrapper itself does no parsing or validation.
 */
private class AppRoot3_157_1(
    viewModel: AppViewModel
) : FunctionReferenceImpl(
    1,
    viewModel,
    AppViewModel::class.java,
    "selectSchoolCalendarDate",
    "selectSchoolCalendarDate(Ljava/lang/String;)V",
    0
), (String) -> Unit {
    override fun invoke(p1: String) {
        (this.receiver as AppViewModel).selectSchoolCalendarDate(p1)
    }
}
