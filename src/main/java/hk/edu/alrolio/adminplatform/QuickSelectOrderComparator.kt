/*
 * Sorts teacher misconduct rows so that rows with a quick-select order come first, in ascending
 * order.
 */
package hk.edu.alrolio.adminplatform

import hk.edu.alrolio.adminplatform.data.model.TeacherMisconductMapRow

/**
 * Orders rows by quick-select order; rows without one sort last.
 */
internal class QuickSelectOrderComparator<T : TeacherMisconductMapRow> : Comparator<TeacherMisconductMapRow> {
    /**
     * For example, orders 2, null and 1 sort as 1, 2, null.
     */
    override fun compare(a: TeacherMisconductMapRow, b: TeacherMisconductMapRow): Int {
        // Null maps to Int.MAX_VALUE, so an order of Int.MAX_VALUE ties with rows that have none.
        return compareValues(a.quickSelectOrder ?: Int.MAX_VALUE, b.quickSelectOrder ?: Int.MAX_VALUE)
    }
}
