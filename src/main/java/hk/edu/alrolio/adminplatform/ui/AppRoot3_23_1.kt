package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0 and ()V signature must change together if switchToTeacherAccount gains parameters.
 */
private class AppRoot3_23_1(
    viewModel: AppViewModel
) : FunctionReferenceImpl(
    0,
    viewModel,
    AppViewModel::class.java,
    "switchToTeacherAccount",
    "switchToTeacherAccount()V",
    0
), () -> Unit {
    override fun invoke() {
        (this.receiver as AppViewModel).switchToTeacherAccount()
    }
}
