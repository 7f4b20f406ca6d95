package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.data.model.TeacherMyClassStudentRow

class TeacherMyClassItemKey(
    private val key: (TeacherMyClassStudentRow) -> Any,
    private val items: List<TeacherMyClassStudentRow>,
) : (Int) -> Any {
    /**
     * Maps an index to its student row's key; indices outside items throw.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
