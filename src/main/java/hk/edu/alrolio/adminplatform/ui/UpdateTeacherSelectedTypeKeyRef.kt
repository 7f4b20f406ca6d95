package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound one-argument reference; arity 1 and the String signature must match
 * updateTeacherSelectedTypeKey on the captured view model.
 */
internal class UpdateTeacherSelectedTypeKeyRef(viewModel: AppViewModel) :
    FunctionReferenceImpl(
        1,
        viewModel,
        AppViewModel::class.java,
        "updateTeacherSelectedTypeKey",
        "updateTeacherSelectedTypeKey(Ljava/lang/String;)V",
        0,
    ),
    (String) -> Unit {
    override fun invoke(p0: String) = (receiver as AppViewModel).updateTeacherSelectedTypeKey(p0)
}
