/*
 * Holds immutable UI state for app notifications; its defaults describe an empty, idle state with
 * no error.
 */
package hk.edu.alrolio.adminplatform

import hk.edu.alrolio.adminplatform.data.model.AppNotificationMessage

data class AppNotificationsUiState(
    val messages: List<AppNotificationMessage> = emptyList(),
    val unreadCount: Int = 0,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
)
