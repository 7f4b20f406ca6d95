package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * A renamed logout must update the name and signature strings here.
 */
internal class AppRoot3_166_1(
    viewModel: AppViewModel
) : FunctionReferenceImpl(
    0,
    viewModel,
    AppViewModel::class.java,
    "logout",
    "logout()V",
    0
), () -> Any? {
    override fun invoke() {
        (this.receiver as AppViewModel).logout()
    }
}
