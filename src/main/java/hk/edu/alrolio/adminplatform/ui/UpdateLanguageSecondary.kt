/*
 * Wraps the view model as a plain (Language) -> Unit function, so invoking it with a language
 * passes it to updateLanguage.
 */
package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import hk.edu.alrolio.adminplatform.Language

/**
 * Private, so only code in this file can construct it.
 */
private class UpdateLanguageSecondary(private val viewModel: AppViewModel) :
    (Language) -> Unit {
  override fun invoke(selected: Language) =
      viewModel.updateLanguage(selected)
}
