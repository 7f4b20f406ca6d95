package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Returns the view model's label as is; no fallback is added here.
 */
private class LocalizedLabelFromKeyAction(private val viewModel: AppViewModel) : (String) -> String {
    override fun invoke(value: String): String {
        return viewModel.localizedLabelFromKey(value)
    }
}
