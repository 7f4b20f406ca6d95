package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.timetable.TimetablePerson

// Maps a nested list index to the content type of the person at that index.
private class NestedItemContentType(
    private val contentType: (TimetablePerson) -> Any?,
    private val items: List<TimetablePerson>,
) : (Int) -> Any? {
    /**
     * An index outside items throws, since items is indexed directly without a bounds check.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
