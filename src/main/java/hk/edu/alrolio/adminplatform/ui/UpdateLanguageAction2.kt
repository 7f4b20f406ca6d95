package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import hk.edu.alrolio.adminplatform.Language

/**
 * Same forwarding as UpdateLanguageAction; each copy is visible only in its file.
 */
private class UpdateLanguageAction2(private val viewModel: AppViewModel) : (Language) -> Unit {
    override fun invoke(value: Language) {
        viewModel.updateLanguage(value)
    }
}
