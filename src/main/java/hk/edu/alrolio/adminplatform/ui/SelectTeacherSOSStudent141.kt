package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import hk.edu.alrolio.adminplatform.data.model.TeacherStudentOption

/**
 * A null option is forwarded as well, so callers may pass null.
 */
private class SelectTeacherSOSStudent141(private val viewModel: AppViewModel) : Function1<TeacherStudentOption?, Unit> {
  override fun invoke(p1: TeacherStudentOption?) {
    viewModel.selectTeacherSOSStudent(p1)
  }
}
