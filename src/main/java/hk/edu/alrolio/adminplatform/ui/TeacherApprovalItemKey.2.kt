package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.data.model.TeacherDeleteRequestRow

class TeacherApprovalItemKey(
    private val key: (TeacherDeleteRequestRow) -> Any,
    private val items: List<TeacherDeleteRequestRow>,
) : (Int) -> Any {
    /**
     * Maps an index to its row's key; indices outside items throw.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
