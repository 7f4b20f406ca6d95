/*
 * Maps every message to null; its Nothing? return type allows no other result.
 */
package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.data.model.AppNotificationMessage

object TeacherNotificationsNoContentType : (AppNotificationMessage) -> Nothing? {
    override fun invoke(item: AppNotificationMessage): Nothing? = null
}
