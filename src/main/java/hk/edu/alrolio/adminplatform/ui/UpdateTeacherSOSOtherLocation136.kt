package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Forwards each String as given, including empty text, with no trimming here.
 */
private class UpdateTeacherSOSOtherLocation136(private val viewModel: AppViewModel) : Function1<String, Unit> {
  override fun invoke(p1: String) {
    viewModel.updateTeacherSOSOtherLocation(p1)
  }
}
