package hk.edu.alrolio.adminplatform.timetable

/**
 * Only id and name are required. With class 3A and no class_number, displayLabel reads "3A / - /
 * name"; when code equals name, it is just name.
 */
data class TimetablePerson(
    val id: String,
    val name: String,
    val code: String? = null,
    val `class`: String? = null,
    val class_number: Int? = null,
    val label: String? = null,
    val kind: String? = null,
) {
    // Explicit label first, then "class / number / name", then "code / name" (code falls back to id)
    val displayLabel: String
        get() = label ?: `class`?.let { cls -> "$cls / ${class_number ?: "-"} / $name" } ?: if ((code ?: id) == name) name else "${code ?: id} / $name"

    // Unique key across people kinds; a missing kind counts as a student
    val selectionKey: String
        get() = "${kind ?: "student"}:$id"
}
