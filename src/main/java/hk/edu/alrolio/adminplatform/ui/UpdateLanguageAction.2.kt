package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import hk.edu.alrolio.adminplatform.Language

/**
 * Passes the chosen Language through unchanged to the captured view model.
 */
private class UpdateLanguageAction(private val viewModel: AppViewModel) : (Language) -> Unit {
    override fun invoke(value: Language) {
        viewModel.updateLanguage(value)
    }
}
