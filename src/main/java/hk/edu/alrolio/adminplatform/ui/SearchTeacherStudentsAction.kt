package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Passes no query; the search call receives no arguments from here.
 */
private class SearchTeacherStudentsAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.searchTeacherStudents()
    }
}
