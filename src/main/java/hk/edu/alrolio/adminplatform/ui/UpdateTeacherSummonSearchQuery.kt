package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Forwards each search text change to the view model; holds no state.
 */
private class UpdateTeacherSummonSearchQuery(
    private val viewModel: AppViewModel,
) : (String) -> Unit {
    override fun invoke(it: String) = viewModel.updateTeacherSummonSearchQuery(it)
}
