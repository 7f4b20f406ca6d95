package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound zero-argument reference; name and signature strings must match clearTeacherGroupSelection
 * on the captured view model.
 */
internal class ClearTeacherGroupSelectionRef(viewModel: AppViewModel) :
    FunctionReferenceImpl(
        0,
        viewModel,
        AppViewModel::class.java,
        "clearTeacherGroupSelection",
        "clearTeacherGroupSelection()V",
        0,
    ),
    () -> Unit {
    override fun invoke() = (receiver as AppViewModel).clearTeacherGroupSelection()
}
