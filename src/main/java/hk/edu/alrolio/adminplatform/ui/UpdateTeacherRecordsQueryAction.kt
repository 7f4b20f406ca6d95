package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Forwards each query string unchanged to updateTeacherRecordsQuery, with no trimming here.
 */
internal class UpdateTeacherRecordsQueryAction(
    private val viewModel: AppViewModel,
) : (String) -> Unit {
    override fun invoke(query: String) = viewModel.updateTeacherRecordsQuery(query)
}
