/*
 * Holds one lesson's timetable data and derives the location text to show for it.
 */
package hk.edu.alrolio.adminplatform.timetable

data class TimetableLesson(
    val id: String,
    val day: Int,
    val period: Int,
    val subject: String,
    val subject_code: String,
    val group: String,
    val classes: List<String>,
    val teachers: List<String>,
    val rooms: List<String>,
    val mapped: Boolean,
    val room_required: Boolean?,
    val changes: List<String>,
) {
    val locationLabel: String?
        get() = when (room_required) {
            // Only an explicit false hides the location; null or true joins the rooms, e.g. "R1 /
            // R2", with a fallback when there are none.
            false -> null
            else -> rooms.joinToString(" / ").ifEmpty { "Room not assigned" }
        }
}
