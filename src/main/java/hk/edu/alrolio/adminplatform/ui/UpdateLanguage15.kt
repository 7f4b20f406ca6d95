package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import hk.edu.alrolio.adminplatform.Language

/**
 * Forwards the selected Language directly; it behaves the same as UpdateLanguage132.
 */
private class UpdateLanguage15(private val viewModel: AppViewModel) : Function1<Language, Unit> {
  override fun invoke(p1: Language) {
    viewModel.updateLanguage(p1)
  }
}
