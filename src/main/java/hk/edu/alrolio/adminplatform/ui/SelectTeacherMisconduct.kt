package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import hk.edu.alrolio.adminplatform.data.model.TeacherMisconductMapRow

/**
 * Hands the whole row object over; nothing is copied or checked here.
 */
private class SelectTeacherMisconduct(private val viewModel: AppViewModel) :
    (TeacherMisconductMapRow) -> Unit {
  override fun invoke(row: TeacherMisconductMapRow) =
      viewModel.selectTeacherMisconduct(row)
}
