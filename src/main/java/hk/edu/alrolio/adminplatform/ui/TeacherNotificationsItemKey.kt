/*
 * Turns a per-message key function into an index-based one by reading items at that index first.
 */
package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.data.model.AppNotificationMessage

class TeacherNotificationsItemKey(
    private val key: (AppNotificationMessage) -> Any,
    private val items: List<AppNotificationMessage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
