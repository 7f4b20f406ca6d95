package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Returns the view model's points for the token; no parsing happens here.
 */
private class ConsequencePointsFromTokenAction(private val viewModel: AppViewModel) : (String) -> Int {
    override fun invoke(value: String): Int {
        return viewModel.consequencePointsFromToken(value)
    }
}
