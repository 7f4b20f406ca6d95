package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Forwards the String argument unchanged to timetableSessionExpired on every call.
 */
private class TimetableSessionExpired151(private val viewModel: AppViewModel) : Function1<String, Unit> {
  override fun invoke(p1: String) {
    viewModel.timetableSessionExpired(p1)
  }
}
