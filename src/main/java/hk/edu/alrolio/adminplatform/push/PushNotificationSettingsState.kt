/*
 * Settings screen state for push notifications; canReceive is true only when both enabled and
 * systemAllowed are set.
 */
package hk.edu.alrolio.adminplatform.push

data class PushNotificationSettingsState(
    val cardTapsEnabled: Boolean = true,
    val cardTapsUpdating: Boolean = false,
    val enabled: Boolean = true,
    val systemAllowed: Boolean = false,
    val isUpdating: Boolean = false,
    val errorMessage: String? = null,
) {
    val canReceive: Boolean get() = enabled && systemAllowed
}
