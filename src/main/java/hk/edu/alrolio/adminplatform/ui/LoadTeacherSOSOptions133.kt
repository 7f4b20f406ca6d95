package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Each call reloads the options; nothing here skips repeated calls.
 */
private class LoadTeacherSOSOptions133(private val viewModel: AppViewModel) : Function0<Unit> {
  override fun invoke() {
    viewModel.loadTeacherSOSOptions()
  }
}
