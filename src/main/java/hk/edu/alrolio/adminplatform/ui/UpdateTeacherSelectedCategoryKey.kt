package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Passes the category key string through as is, including empty strings.
 */
private class UpdateTeacherSelectedCategoryKey(private val viewModel: AppViewModel) :
    (String) -> Unit {
  override fun invoke(categoryKey: String) =
      viewModel.updateTeacherSelectedCategoryKey(categoryKey)
}
