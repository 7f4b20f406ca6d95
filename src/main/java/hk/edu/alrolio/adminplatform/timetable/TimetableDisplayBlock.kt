/*
 * Groups a run of timetable slots with their lessons and labels the run by its end periods, e.g.
 * P3 or P3–P4.
 */
package hk.edu.alrolio.adminplatform.timetable

data class TimetableDisplayBlock(
    val slots: List<TimetableSlot>,
    val lessons: List<TimetableLesson>,
) {
    val periodLabel: String
        get() {
            // Slots must be non-empty; an end slot with no period gives an empty label.
            val firstPeriod = slots.first().period ?: return ""
            val lastPeriod = slots.last().period ?: return ""
            return if (firstPeriod == lastPeriod) "P$firstPeriod" else "P$firstPeriod–P$lastPeriod"
        }
}
