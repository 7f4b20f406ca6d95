package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Millis value is forwarded raw, with no time-zone conversion or range check.
 */
private class UpdateTeacherIncidentDateMillis(private val viewModel: AppViewModel) :
    (Long) -> Unit {
  override fun invoke(millis: Long) = viewModel.updateTeacherIncidentDateMillis(millis)
}
