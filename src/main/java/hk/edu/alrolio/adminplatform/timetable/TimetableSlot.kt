/*
 * One bell slot with label, start and end strings; period may be null.
 */
package hk.edu.alrolio.adminplatform.timetable

data class TimetableSlot(
    val period: Int?,
    val label: String,
    val start: String,
    val end: String,
)
