package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.data.model.TeacherMyClassStudentRow

/**
 * Gives every student row the same null content type.
 */
object TeacherMyClassNoContentType : (TeacherMyClassStudentRow) -> Nothing? {
    override fun invoke(item: TeacherMyClassStudentRow): Nothing? = null
}
