package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Date string is forwarded without parsing; this wrapper never rejects empty or malformed values.
 */
private class AppRoot3_169_1(
    viewModel: AppViewModel
) : FunctionReferenceImpl(
    1,
    viewModel,
    AppViewModel::class.java,
    "selectAssignmentBoardDate",
    "selectAssignmentBoardDate(Ljava/lang/String;)V",
    0
), (String) -> Unit {
    override fun invoke(p1: String) {
        (this.receiver as AppViewModel).selectAssignmentBoardDate(p1)
    }
}
