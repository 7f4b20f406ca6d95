package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import hk.edu.alrolio.adminplatform.Language
import kotlin.jvm.internal.FunctionReferenceImpl

private class AppRoot3_24_1(
    viewModel: AppViewModel
) : FunctionReferenceImpl(
    1,
    viewModel,
    AppViewModel::class.java,
    "updateLanguage",
    "updateLanguage(Lhk/edu/alrolio/adminplatform/Language;)V",
    0
), (Language) -> Unit {
    /**
     * Receiver is stored untyped in the base class, hence the cast back to AppViewModel.
     */
    override fun invoke(p1: Language) {
        (this.receiver as AppViewModel).updateLanguage(p1)
    }
}
