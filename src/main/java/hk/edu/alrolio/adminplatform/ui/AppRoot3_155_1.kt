package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import hk.edu.alrolio.adminplatform.Language
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Two updateLanguage references are equal when owner, receiver, name and signature also match.
 */
internal class AppRoot3_155_1(
    viewModel: AppViewModel
) : FunctionReferenceImpl(
    1,
    viewModel,
    AppViewModel::class.java,
    "updateLanguage",
    "updateLanguage(Lhk/edu/alrolio/adminplatform/Language;)V",
    0
), (Language) -> Any? {
    override fun invoke(p1: Language) {
        (this.receiver as AppViewModel).updateLanguage(p1)
    }
}
