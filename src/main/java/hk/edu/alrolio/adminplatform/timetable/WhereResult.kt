/*
 * Immutable record that ties a keyed, named entry to its lessons.
 */
package hk.edu.alrolio.adminplatform.timetable

data class WhereResult(
    val key: String,
    val name: String,
    val status: String,
    val kind: String,
    val `class`: String?,
    val class_number: Int?,
    val lessons: List<WhereLesson>,
)
