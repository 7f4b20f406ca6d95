package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Holds only the view model; each call starts a new teacher SOS.
 */
private class StartNewTeacherSOS126(private val viewModel: AppViewModel) : Function0<Unit> {
  override fun invoke() {
    viewModel.startNewTeacherSOS()
  }
}
