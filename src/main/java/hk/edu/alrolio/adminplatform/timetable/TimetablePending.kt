/*
 * Pairs a day and period number with a reason string.
 */
package hk.edu.alrolio.adminplatform.timetable

data class TimetablePending(
    val day: Int,
    val period: Int,
    val reason: String,
)
