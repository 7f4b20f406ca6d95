package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Takes no argument; the other-location text is set through a separate String callback.
 */
private class SelectTeacherSOSOtherLocation135(private val viewModel: AppViewModel) : Function0<Unit> {
  override fun invoke() {
    viewModel.selectTeacherSOSOtherLocation()
  }
}
