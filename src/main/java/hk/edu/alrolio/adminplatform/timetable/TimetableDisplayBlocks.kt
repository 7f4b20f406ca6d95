/*
 * Turns one day's timetable slots into display blocks, in slot order. Each slot gets the lessons
 * of that day and period. A slot joins the previous block only when it directly follows it in time
 * and both hold the same CLP lessons with no required room; otherwise it opens a block of its own.
 */
package hk.edu.alrolio.adminplatform.timetable

/**
 * Each slot starts a new block unless it continues the previous block.
 */
fun timetableDisplayBlocks(slots: List<TimetableSlot>, lessons: List<TimetableLesson>, day: Int, alternateSlots: List<TimetableSlot>? = null): List<TimetableDisplayBlock> {
    // Only non-empty slots made up entirely of CLP lessons without a required room get a signature and may merge.
    fun signature(list: List<TimetableLesson>) = if (list.isEmpty() || !list.all { it.room_required == false && it.group.startsWith("CLP", true) }) null else list.map { l -> listOf(l.subject, l.subject_code, l.group, l.mapped.toString(), l.teachers.sorted().joinToString("\u001F"), l.classes.sorted().joinToString("\u001F"), l.changes.sorted().joinToString("\u001F")) }.toSet()
    // Without alternateSlots, any pair counts. Otherwise a must appear there, directly followed by
    // b with no time gap.
    fun consecutive(a: TimetableSlot, b: TimetableSlot) = alternateSlots?.let { row -> row.indexOfFirst { it.period == a.period }.let { it >= 0 && it + 1 < row.size && row[it + 1].period == b.period && row[it].end == row[it + 1].start } } ?: true
    // buildList lets the loop read and replace the block it added last.
    return buildList {
        // A slot without a period matches no lessons, so it gets an empty block and never merges.
        slots.forEach { slot ->
            val matches = slot.period?.let { p -> lessons.filter { it.day == day && it.period == p } }.orEmpty()
            // The previous block's signature comes from its stored lessons. A lesson whose
            // room_required is null counts as needing a room, which blocks merging. Signatures are
            // sets, so lesson order and duplicates don't matter.
            val last = lastOrNull(); val lastSlot = last?.slots?.last(); val same = signature(matches)
            // For example, period 3 ending 10:40 merges with period 4 starting 10:40. Slots
            // without a period never merge.
            val sequential = slot.period?.let { last != null && lastSlot?.period != null && it == lastSlot.period + 1 && lastSlot.end == slot.start && same != null && same == signature(last.lessons) && consecutive(lastSlot, slot) } == true
            // The merged block keeps its first slot's lessons.
            if (sequential && last != null) set(lastIndex, last.copy(slots = last.slots + slot))
            else add(TimetableDisplayBlock(listOf(slot), matches))
        }
    }
}
