/*
 * Binds one notification to the mark-read callback, so the callback receives only that message's
 * id.
 */
package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.data.model.AppNotificationMessage

/** Mark as read. */
private class MarkNotificationReadAction(
    private val onMarkNotificationRead: (Int) -> Unit,
    private val message: AppNotificationMessage
) : () -> Unit {
    override fun invoke() = onMarkNotificationRead(message.id)
}
