package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import hk.edu.alrolio.adminplatform.Language

/**
 * Calls the same updateLanguage as UpdateLanguageAction, so both screens share one setting.
 */
internal class UpdateTeacherLanguageAction(
    private val viewModel: AppViewModel,
) : (Language) -> Unit {
    override fun invoke(language: Language) = viewModel.updateLanguage(language)
}
