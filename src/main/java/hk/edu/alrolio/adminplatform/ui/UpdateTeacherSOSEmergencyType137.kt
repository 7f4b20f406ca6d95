package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * The emergency type String is passed through untouched, empty text included.
 */
private class UpdateTeacherSOSEmergencyType137(private val viewModel: AppViewModel) : Function1<String, Unit> {
  override fun invoke(p1: String) {
    viewModel.updateTeacherSOSEmergencyType(p1)
  }
}
