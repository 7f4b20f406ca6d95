/*
 * Sorts misconduct rows by any base comparator and breaks its ties by each row's localized
 * misconduct name, which comes from the view model.
 */
package hk.edu.alrolio.adminplatform

import hk.edu.alrolio.adminplatform.data.model.TeacherMisconductMapRow

/**
 * Falls back to the localized misconduct name when the base comparator ties.
 */
internal class ThenByMisconductNameComparator<T : TeacherMisconductMapRow>(
    private val base: Comparator<TeacherMisconductMapRow>,
    private val model: AppViewModel
) : Comparator<TeacherMisconductMapRow> {
    override fun compare(a: TeacherMisconductMapRow, b: TeacherMisconductMapRow): Int {
        val baseResult = base.compare(a, b)
        // A non-zero base result decides alone, so names are looked up only for tied rows.
        if (baseResult != 0) return baseResult
        // Names are fetched on every tied comparison and never cached, so sorting a large tied
        // group calls the view model many times.
        val aName = model.localizedMisconductName(a)
        val bName = model.localizedMisconductName(b)
        // Rows that tie here compare equal; a stable sort keeps their input order.
        return compareValues(aName, bName)
    }
}
