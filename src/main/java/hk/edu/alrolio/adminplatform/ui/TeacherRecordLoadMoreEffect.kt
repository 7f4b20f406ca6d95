package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.data.model.TeacherRecordRow
import kotlinx.coroutines.CoroutineScope

internal class TeacherRecordLoadMoreEffect(
    private val onLoadMore: (Int) -> Unit,
    private val row: TeacherRecordRow,
) : suspend CoroutineScope.() -> Unit {
    /**
     * Reports the triggering row's id to onLoadMore once per effect launch.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        onLoadMore(row.id)
    }
}
