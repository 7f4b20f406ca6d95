package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Passes the query text through unchanged; empty strings are forwarded too.
 */
private class UpdateTeacherCreateSearchQueryAction(private val viewModel: AppViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.updateTeacherCreateSearchQuery(value)
    }
}
