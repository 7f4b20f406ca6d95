/*
 * Gson-mapped reply to marking all notifications read, giving how many were updated and the unread
 * count.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class AppNotificationReadAllResponse(
    @SerializedName("ok") val ok: Boolean?,
    @SerializedName("updated") val updated: Int?,
    @SerializedName("unread_count") val unreadCount: Int?,
)
