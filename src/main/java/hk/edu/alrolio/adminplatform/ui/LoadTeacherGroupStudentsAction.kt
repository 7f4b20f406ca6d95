package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Passes the group string through unchanged; no emptiness check happens here.
 */
private class LoadTeacherGroupStudentsAction(private val viewModel: AppViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.loadTeacherGroupStudents(value)
    }
}
