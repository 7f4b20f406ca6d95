package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import hk.edu.alrolio.adminplatform.Language

/**
 * Same behaviour as UpdateLanguage132 and UpdateLanguage15; all forward to updateLanguage.
 */
private class UpdateLanguage147(private val viewModel: AppViewModel) : Function1<Language, Unit> {
  override fun invoke(p1: Language) {
    viewModel.updateLanguage(p1)
  }
}
