package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import hk.edu.alrolio.adminplatform.Language

/**
 * Forwards the chosen language to the view model from the summon list.
 */
private class UpdateSummonListLanguage(
    private val viewModel: AppViewModel,
) : (Language) -> Unit {
    override fun invoke(lang: Language) = viewModel.updateLanguage(lang)
}
