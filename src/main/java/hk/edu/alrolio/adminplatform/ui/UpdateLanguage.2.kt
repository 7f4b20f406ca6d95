package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import hk.edu.alrolio.adminplatform.Language

/**
 * Forwards the chosen language to the view model; holds no state itself.
 */
private class UpdateLanguage(
    private val viewModel: AppViewModel,
) : (Language) -> Unit {
    override fun invoke(lang: Language) = viewModel.updateLanguage(lang)
}
