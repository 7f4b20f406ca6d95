package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.data.model.TeacherSOSTicketEvent

class TeacherSOSTicketEventContentType(
    private val contentType: (TeacherSOSTicketEvent) -> Any?,
    private val items: List<TeacherSOSTicketEvent>,
) : (Int) -> Any? {
    /**
     * Maps a list position to that event's content type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
