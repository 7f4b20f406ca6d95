package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Nullable first argument is boxed as Integer in the signature; the second is int.
 */
private class AppRoot3_156_1(
    viewModel: AppViewModel
) : FunctionReferenceImpl(
    2,
    viewModel,
    AppViewModel::class.java,
    "loadSchoolCalendar",
    "loadSchoolCalendar(Ljava/lang/Integer;I)V",
    0
), (Int?, Int) -> Unit {
    override fun invoke(
        p1: Int?,
        p2: Int
    ) {
        (this.receiver as AppViewModel).loadSchoolCalendar(p1, p2)
    }
}
