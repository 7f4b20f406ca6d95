package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.data.model.TeacherRecordRow

private class TeacherRecordContentType(
    private val items: List<TeacherRecordRow>,
) : (Int) -> Any? {
    /**
     * Returns null for every index, so all rows share one content type.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
