/*
 * Immutable value that pairs an academic year with a term number and compares by value.
 */
package hk.edu.alrolio.adminplatform.timetable

data class TimetableTerm(
    val academic_year: String,
    val term_no: Int,
)
