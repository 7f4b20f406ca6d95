/*
 * Immutable lesson record in which teachers, rooms and changes can each hold several entries.
 */
package hk.edu.alrolio.adminplatform.timetable

data class WhereLesson(
    val subject: String,
    val group: String,
    val teachers: List<String>,
    val rooms: List<String>,
    val changes: List<String>,
)
