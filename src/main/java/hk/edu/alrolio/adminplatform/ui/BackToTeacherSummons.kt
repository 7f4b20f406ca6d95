package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Forwards the back action to the view model; holds no state itself.
 */
private class BackToTeacherSummons(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.backToTeacherSummons()
}
