package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.timetable.TimetablePerson

// Maps a list index to the key of the person at that index.
private class TimetableItemKey(
    private val key: (TimetablePerson) -> Any,
    private val items: List<TimetablePerson>,
) : (Int) -> Any {
    /**
     * An index outside items throws; key must return distinct values, as duplicate keys are
     * rejected.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
