package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Forwards each other-meeting-time text change to the view model; holds no state.
 */
private class UpdateTeacherSummonOtherMeetingTime(
    private val viewModel: AppViewModel,
) : (String) -> Unit {
    override fun invoke(it: String) = viewModel.updateTeacherSummonOtherMeetingTime(it)
}
