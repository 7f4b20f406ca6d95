/*
 * Immutable snapshot of one timetable view: term and date context, bell slots and people grouped
 * by string keys, lessons, roster and pending entries.
 */
package hk.edu.alrolio.adminplatform.timetable

/**
 * Only cycle_day may be null; no field has a default, so every list and map must be supplied.
 */
data class TimetablePayload(
    val academic_year: String,
    val term_no: Int,
    val title: String,
    val view: String,
    val target: String,
    val mode: String,
    val date: String,
    val days: List<Int>,
    val cycle_day: Int?,
    val day_type: String,
    val calendar_status: String,
    val bells: Map<String, List<TimetableSlot>>,
    val directory: Map<String, List<TimetablePerson>>,
    val term_options: List<TimetableTerm>,
    val lessons: List<TimetableLesson>,
    val roster: List<TimetablePerson>,
    val pending: List<TimetablePending>,
    val available_views: List<String>,
)
