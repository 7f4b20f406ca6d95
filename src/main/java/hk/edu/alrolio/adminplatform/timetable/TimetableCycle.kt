package hk.edu.alrolio.adminplatform.timetable

// The cycle grid needs room for all columns at the current font scale and is skipped for very large fonts.
internal fun timetableUsesCycleGrid(availableWidth: Float, fontScale: Float = 1f): Boolean =
    fontScale < 1.5f && availableWidth >= 834f * fontScale.coerceAtLeast(1f) + 2 * 3f

// Builds cells for cycle days 1 to 6, skipping blocks whose first slot has no period.
internal fun timetableCycleCells(
    slots: List<TimetableSlot>,
    lessons: List<TimetableLesson>,
    alternateSlots: List<TimetableSlot>? = null,
): List<TimetableCycleCell> = (1..6).flatMap { day ->
    timetableDisplayBlocks(slots, lessons, day, alternateSlots)
        .mapNotNull { block ->
            block.slots.first().period?.let { TimetableCycleCell(day, slots.indexOf(block.slots.first()) + 1, block) }
        }
}
