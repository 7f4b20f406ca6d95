package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound zero-argument reference; name and signature strings must match addAllTeacherGroupStudents
 * on the captured view model.
 */
internal class AddAllTeacherGroupStudentsRef(viewModel: AppViewModel) :
    FunctionReferenceImpl(
        0,
        viewModel,
        AppViewModel::class.java,
        "addAllTeacherGroupStudents",
        "addAllTeacherGroupStudents()V",
        0,
    ),
    () -> Unit {
    override fun invoke() = (receiver as AppViewModel).addAllTeacherGroupStudents()
}
