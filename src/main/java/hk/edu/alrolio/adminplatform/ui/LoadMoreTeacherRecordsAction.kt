package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.AppViewModel

/**
 * Passes the index on, and loadMoreTeacherRecordsIfNeeded decides whether to load more.
 */
internal class LoadMoreTeacherRecordsAction(
    private val viewModel: AppViewModel,
) : (Int) -> Unit {
    override fun invoke(index: Int) = viewModel.loadMoreTeacherRecordsIfNeeded(index)
}
