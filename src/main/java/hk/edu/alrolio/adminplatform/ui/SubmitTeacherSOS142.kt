package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Both files are nullable and forwarded in order, so either may be null.
 */
private class SubmitTeacherSOS142(private val viewModel: AppViewModel) : Function2<java.io.File?, java.io.File?, Unit> {
  override fun invoke(p1: java.io.File?, p2: java.io.File?) {
    viewModel.submitTeacherSOS(p1, p2)
  }
}
