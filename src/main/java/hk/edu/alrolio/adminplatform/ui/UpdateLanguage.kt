package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import hk.edu.alrolio.adminplatform.Language

/**
 * Same view-model call as UpdateLanguageSecondary; the two wrappers behave alike.
 */
private class UpdateLanguage(private val viewModel: AppViewModel) : (Language) -> Unit {
  override fun invoke(selected: Language) = viewModel.updateLanguage(selected)
}
