/*
 * Gson-mapped envelope for one page of app notifications, with the unread count and paging fields;
 * every field is nullable, so callers must handle absent keys.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class AppNotificationListResponse(
    @SerializedName("ok") val ok: Boolean?,
    @SerializedName("messages") val messages: List<AppNotificationMessage>?,
    @SerializedName("unread_count") val unreadCount: Int?,
    @SerializedName("page") val page: Int?,
    @SerializedName("page_size") val pageSize: Int?,
    @SerializedName("total") val total: Int?,
    @SerializedName("has_more") val hasMore: Boolean?,
)
