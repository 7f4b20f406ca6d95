package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel
import hk.edu.alrolio.adminplatform.Language

/**
 * Forwards the Language value untouched; no checks on it happen here.
 */
private class UpdateLanguageAction3(private val viewModel: AppViewModel) : (Language) -> Unit {
    override fun invoke(value: Language) {
        viewModel.updateLanguage(value)
    }
}
