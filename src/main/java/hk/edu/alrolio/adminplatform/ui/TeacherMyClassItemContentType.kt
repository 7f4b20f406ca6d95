package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.data.model.TeacherMyClassStudentRow

class TeacherMyClassItemContentType(
    private val contentType: (TeacherMyClassStudentRow) -> Any?,
    private val items: List<TeacherMyClassStudentRow>,
) : (Int) -> Any? {
    /**
     * Maps an index to its student row's content type through items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
