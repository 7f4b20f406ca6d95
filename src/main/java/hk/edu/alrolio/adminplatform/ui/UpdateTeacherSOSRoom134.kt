package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * The Int room value reaches the view model with no range check here.
 */
private class UpdateTeacherSOSRoom134(private val viewModel: AppViewModel) : Function1<Int, Unit> {
  override fun invoke(p1: Int) {
    viewModel.updateTeacherSOSRoom(p1)
  }
}
