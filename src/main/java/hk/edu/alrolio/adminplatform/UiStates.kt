/*
 * Extension helpers turn student and group option records into display text, trimming each field
 * and falling back to another field when one is blank.
 */
package hk.edu.alrolio.adminplatform

import hk.edu.alrolio.adminplatform.data.model.TeacherGroupOption
import hk.edu.alrolio.adminplatform.data.model.TeacherStudentOption

fun TeacherStudentOption.primaryName(language: Language): String {
    val english = ename.orEmpty().trim()
    val chinese = cname.orEmpty().trim()
    val fallback = label.orEmpty().trim()
    return when (language) {
        // EN tries ename, then cname, then label, while ZH tries cname first; for example, ZH with
        // a blank cname and ename "Amy" gives "Amy".
        Language.EN -> english.ifBlank { chinese.ifBlank { fallback } }
        Language.ZH -> chinese.ifBlank { english.ifBlank { fallback } }
    }.ifBlank { fallback }
}

fun TeacherStudentOption.classAndNoText(): String {
    // Each missing part shows as "-", so a blank class code and number give "- / -".
    val classcode = classcode.orEmpty().trim().ifBlank { "-" }
    val no = no.orEmpty().trim().ifBlank { "-" }
    return "$classcode / $no"
}

fun TeacherGroupOption.stableKey(): String = groupKey.orEmpty().trim().ifBlank { subjectName.trim() }

fun TeacherGroupOption.displayTitle(): String {
    val name = displayName.orEmpty().trim().ifBlank { label.orEmpty().trim() }
    return name.ifBlank { stableKey() }
}
