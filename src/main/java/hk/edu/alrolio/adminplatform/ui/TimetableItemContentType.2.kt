package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.timetable.WhereResult

/**
 * Rows whose types are equal, null included, may reuse each other's composition.
 */
private class TimetableItemContentType(private val contentType: (WhereResult) -> Any?, private val items: List<WhereResult>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
