/*
 * Orders misconduct rows by typeNameZh, falling back to typeName and then to an empty string, so
 * rows with neither sort first.
 */
package hk.edu.alrolio.adminplatform

import hk.edu.alrolio.adminplatform.data.model.TeacherMisconductMapRow

class TeacherMisconductTypeComparator : Comparator<TeacherMisconductMapRow> {
    override fun compare(left: TeacherMisconductMapRow, right: TeacherMisconductMapRow): Int =
        compareValues(left.typeNameZh ?: left.typeName ?: "", right.typeNameZh ?: right.typeName ?: "")
}
