package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import hk.edu.alrolio.adminplatform.Language

/**
 * Passes the chosen language straight to updateLanguage as a UI callback.
 * Passes the chosen Language through unchanged to the captured view model.
 */
internal class UpdateLanguageAction(
    private val viewModel: AppViewModel,
) : (Language) -> Unit {
    override fun invoke(language: Language) = viewModel.updateLanguage(language)
}
