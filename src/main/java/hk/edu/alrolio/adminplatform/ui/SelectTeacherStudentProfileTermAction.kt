package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Passes the term string through unchanged; empty input is not rejected here.
 */
private class SelectTeacherStudentProfileTermAction(private val viewModel: AppViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.selectTeacherStudentProfileTerm(value)
    }
}
