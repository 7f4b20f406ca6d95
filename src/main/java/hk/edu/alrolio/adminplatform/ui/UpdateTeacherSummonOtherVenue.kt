package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Forwards each other-venue text change to the view model; holds no state.
 */
private class UpdateTeacherSummonOtherVenue(
    private val viewModel: AppViewModel,
) : (String) -> Unit {
    override fun invoke(it: String) = viewModel.updateTeacherSummonOtherVenue(it)
}
