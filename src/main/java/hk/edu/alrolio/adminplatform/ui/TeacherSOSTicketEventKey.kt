package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.data.model.TeacherSOSTicketEvent

class TeacherSOSTicketEventKey(
    private val key: (TeacherSOSTicketEvent) -> Any,
    private val items: List<TeacherSOSTicketEvent>,
) : (Int) -> Any {
    /**
     * Keys from the lambda must be unique across events, or the lazy list fails.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
