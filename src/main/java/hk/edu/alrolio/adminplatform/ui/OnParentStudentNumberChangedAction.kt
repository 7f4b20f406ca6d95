package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Passes each edited value through unchanged; no trimming or digit check here.
 */
private class OnParentStudentNumberChangedAction(private val viewModel: AppViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.onParentStudentNumberChanged(value)
    }
}
