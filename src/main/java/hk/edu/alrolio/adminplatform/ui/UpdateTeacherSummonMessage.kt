package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Forwards each message text change to the view model; holds no state.
 */
private class UpdateTeacherSummonMessage(
    private val viewModel: AppViewModel,
) : (String) -> Unit {
    override fun invoke(it: String) = viewModel.updateTeacherSummonMessage(it)
}
