package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.data.model.TeacherRecordRow

private class TeacherRecordItemKey(
    private val key: (Int, TeacherRecordRow) -> Any?,
    private val items: List<TeacherRecordRow>,
) : (Int) -> Any? {
    /**
     * Looks up the row at this index, then delegates key choice to key.
     */
    override fun invoke(index: Int): Any? =
        key(index, items[index])
}
