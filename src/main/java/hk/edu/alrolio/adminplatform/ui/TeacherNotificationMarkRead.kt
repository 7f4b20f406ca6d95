/*
 * Binds one message to a mark-read callback, giving a no-argument function that passes that
 * message's id.
 */
package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.data.model.AppNotificationMessage

internal class TeacherNotificationMarkRead(
    private val onMarkRead: (Int) -> Unit,
    private val message: AppNotificationMessage,
) : () -> Unit {
    override fun invoke() {
        onMarkRead(message.id)
    }
}
