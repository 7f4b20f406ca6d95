package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.data.model.TeacherRecordRow

/**
 * Adapts a per-row content-type function to index lookups; an index outside items throws.
 */
class TeacherApprovalItemContentType(
    private val contentType: (TeacherRecordRow) -> Any?,
    private val items: List<TeacherRecordRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
