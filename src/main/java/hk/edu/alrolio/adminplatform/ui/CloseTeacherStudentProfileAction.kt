package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * No state of its own; every call goes to the captured view model.
 */
private class CloseTeacherStudentProfileAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.closeTeacherStudentProfile()
    }
}
