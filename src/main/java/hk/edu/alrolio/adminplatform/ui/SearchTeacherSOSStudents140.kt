package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Takes no query argument; search input must already be in the view model.
 */
private class SearchTeacherSOSStudents140(private val viewModel: AppViewModel) : Function0<Unit> {
  override fun invoke() {
    viewModel.searchTeacherSOSStudents()
  }
}
