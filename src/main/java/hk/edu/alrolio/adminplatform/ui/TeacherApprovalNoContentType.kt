package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.data.model.TeacherDeleteRequestRow

/**
 * Gives every delete request row the same null content type.
 */
object TeacherApprovalNoContentType : (TeacherDeleteRequestRow) -> Nothing? {
    override fun invoke(item: TeacherDeleteRequestRow): Nothing? = null
}
