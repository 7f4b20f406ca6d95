package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Forwards the create action to the view model; holds no state itself.
 */
private class OpenTeacherSummonCreate(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.openTeacherSummonCreate()
}
