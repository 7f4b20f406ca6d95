package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Forwards the query text; a separate no-argument callback runs searchTeacherSOSStudents.
 */
private class UpdateTeacherSOSSearchQuery139(private val viewModel: AppViewModel) : Function1<String, Unit> {
  override fun invoke(p1: String) {
    viewModel.updateTeacherSOSSearchQuery(p1)
  }
}
