package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import hk.edu.alrolio.adminplatform.Language

/**
 * Forwards the chosen Language as is; its type does not allow null.
 */
private class UpdateLanguage132(private val viewModel: AppViewModel) : Function1<Language, Unit> {
  override fun invoke(p1: Language) {
    viewModel.updateLanguage(p1)
  }
}
