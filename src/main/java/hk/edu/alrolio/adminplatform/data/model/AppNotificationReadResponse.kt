/*
 * Gson-mapped reply to marking one notification read, returning that message and the resulting
 * unread count.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class AppNotificationReadResponse(
    @SerializedName("ok") val ok: Boolean?,
    @SerializedName("message") val message: AppNotificationMessage?,
    @SerializedName("unread_count") val unreadCount: Int?,
)
