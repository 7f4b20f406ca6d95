package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Passes the string through unchanged; no validation or trimming happens here.
 */
private class SwitchToParentAction(private val viewModel: AppViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.switchToParent(value)
    }
}
