/*
 * Derives and ranks the severity levels of conduct item types.
 */
package hk.edu.alrolio.adminplatform

/**
 * Severity levels of conduct item types, most serious first. A row's severity is the one given,
 * or else the first level named in its English type name.
 */
object TeacherViolationCatalog {
    /**
     * The list order is the ranking: index 0 is the most serious.
     */
    private val levels = listOf("serious", "major", "minor")

    /**
     * For example, severity " Minor " gives "minor", and severity null with type name "Major
     * misconduct" gives "major".
     */
    fun normalizeSeverity(severity: String?, typeName: String): String {
        val given = severity.orEmpty().trim().lowercase()
        if (given in levels) return given
        val name = typeName.lowercase()
        // The levels are checked in list order, so a name containing both "serious" and "minor"
        // gives "serious".
        return levels.firstOrNull { name.contains(it) }.orEmpty()
    }

    /** An unknown or blank severity ranks after every known level. */
    fun severityRank(severity: String): Int = levels.indexOf(severity).let { if (it < 0) levels.size else it }
}
