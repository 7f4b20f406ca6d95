package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Consequence string goes straight through, so any trimming happens in the view model.
 */
private class UpdateTeacherConsequenceToken(private val viewModel: AppViewModel) :
    (String) -> Unit {
  override fun invoke(consequence: String) =
      viewModel.updateTeacherConsequenceToken(consequence)
}
