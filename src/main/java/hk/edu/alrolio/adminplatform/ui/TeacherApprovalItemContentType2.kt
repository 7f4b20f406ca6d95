package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.data.model.TeacherDeleteRequestRow

class TeacherApprovalItemContentType2(
    private val contentType: (TeacherDeleteRequestRow) -> Any?,
    private val items: List<TeacherDeleteRequestRow>,
) : (Int) -> Any? {
    /**
     * Same index lookup as the record-row version, over delete request rows.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
