package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import hk.edu.alrolio.adminplatform.data.model.TeacherStudentOption
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound one-argument reference; arity 1 and the JVM signature must match
 * addTeacherSelectedStudent(TeacherStudentOption). Calls go to the view model captured at
 * construction.
 */
internal class AddTeacherSelectedStudentRef(viewModel: AppViewModel) :
    FunctionReferenceImpl(
        1,
        viewModel,
        AppViewModel::class.java,
        "addTeacherSelectedStudent",
        "addTeacherSelectedStudent(Lhk/edu/alrolio/adminplatform/data/model/TeacherStudentOption;)V",
        0,
    ),
    (TeacherStudentOption) -> Unit {
    override fun invoke(p0: TeacherStudentOption) = (receiver as AppViewModel).addTeacherSelectedStudent(p0)
}
