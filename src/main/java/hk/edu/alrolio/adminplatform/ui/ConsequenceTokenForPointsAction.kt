package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Returns whatever token the view model gives for the points, unchanged.
 */
private class ConsequenceTokenForPointsAction(private val viewModel: AppViewModel) : (Int) -> String {
    override fun invoke(value: Int): String {
        return viewModel.consequenceTokenForPoints(value)
    }
}
