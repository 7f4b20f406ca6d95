package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.data.model.ConductRecord
import hk.edu.alrolio.adminplatform.data.model.idOrEmpty

import kotlinx.coroutines.CoroutineScope

/** Passes the row's id to the load-more callback. */
private class LoadMoreRecordAction(
    private val onLoadMoreRecord: (String) -> Unit,
    private val row: ConductRecord
) : suspend (CoroutineScope) -> Unit {
    /**
     * The callback gets the String from idOrEmpty, never null, read each time the action runs.
     */
    override suspend fun invoke(scope: CoroutineScope) = onLoadMoreRecord(row.idOrEmpty())
}
