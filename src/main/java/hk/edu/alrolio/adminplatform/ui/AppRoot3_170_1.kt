package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Classcode string is forwarded unchanged; case, whitespace and empty values are not normalised
 * here.
 */
private class AppRoot3_170_1(
    viewModel: AppViewModel
) : FunctionReferenceImpl(
    1,
    viewModel,
    AppViewModel::class.java,
    "selectAssignmentBoardClasscode",
    "selectAssignmentBoardClasscode(Ljava/lang/String;)V",
    0
), (String) -> Unit {
    override fun invoke(p1: String) {
        (this.receiver as AppViewModel).selectAssignmentBoardClasscode(p1)
    }
}
