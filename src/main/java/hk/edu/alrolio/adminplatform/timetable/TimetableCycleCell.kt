/*
 * A timetable block placed by day and row, spanning one row per slot.
 */
package hk.edu.alrolio.adminplatform.timetable

data class TimetableCycleCell(val day: Int, val row: Int, val block: TimetableDisplayBlock) { val rowSpan: Int get() = block.slots.size }
