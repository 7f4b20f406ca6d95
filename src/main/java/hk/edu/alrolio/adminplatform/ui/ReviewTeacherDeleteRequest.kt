package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Both outcomes share one call; the approve flag selects which.
 */
private class ReviewTeacherDeleteRequest(private val viewModel: AppViewModel) :
    (Int, Boolean) -> Unit {
  override fun invoke(rowNumber: Int, approve: Boolean) =
      viewModel.reviewTeacherDeleteRequest(rowNumber, approve)
}
