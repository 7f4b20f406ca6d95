package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.timetable.TimetableCycleCell
import hk.edu.alrolio.adminplatform.timetable.TimetableLesson

/**
 * As a data class, equality compares cell, subject and the whole lessons list.
 */
private data class CycleSelection(
    val cell: TimetableCycleCell,
    val subject: String,
    val lessons: List<TimetableLesson>,
)
