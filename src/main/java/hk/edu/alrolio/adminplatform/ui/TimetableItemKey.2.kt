package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.timetable.WhereResult

/**
 * Must return a distinct value per item, since Compose lazy lists reject duplicate keys.
 */
private class TimetableItemKey(private val key: (WhereResult) -> Any, private val items: List<WhereResult>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
