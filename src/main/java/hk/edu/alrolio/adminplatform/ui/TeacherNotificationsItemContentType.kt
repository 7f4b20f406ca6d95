/*
 * Turns a per-message content-type function into an index-based one; an index outside items throws
 * IndexOutOfBoundsException.
 */
package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.data.model.AppNotificationMessage

class TeacherNotificationsItemContentType(
    private val contentType: (AppNotificationMessage) -> Any?,
    private val items: List<AppNotificationMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
