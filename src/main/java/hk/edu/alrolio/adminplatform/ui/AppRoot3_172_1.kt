package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Takes no arguments; each invocation calls uploadAssignmentBoard once, with no debouncing here.
 */
private class AppRoot3_172_1(
    viewModel: AppViewModel
) : FunctionReferenceImpl(
    0,
    viewModel,
    AppViewModel::class.java,
    "uploadAssignmentBoard",
    "uploadAssignmentBoard()V",
    0
), () -> Unit {
    override fun invoke() {
        (this.receiver as AppViewModel).uploadAssignmentBoard()
    }
}
