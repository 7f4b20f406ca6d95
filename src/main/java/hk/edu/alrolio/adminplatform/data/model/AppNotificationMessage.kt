/*
 * Gson model of one app notification, used by the list and single-read responses; each
 * SerializedName sets the JSON key for its property.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * The properties from type onward are nullable and default to null, so payloads without those keys
 * still fit; type has no SerializedName and so relies on Gson's field naming.
 */
data class AppNotificationMessage(
    @SerializedName("id") val id: Int,
    @SerializedName("broadcast_id") val broadcastId: Int,
    @SerializedName("title") val title: String,
    @SerializedName("body") val body: String,
    @SerializedName("audience") val audience: String,
    @SerializedName("target_label") val targetLabel: String,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("read_at") val readAt: String?,
    @SerializedName("is_read") val isRead: Boolean,
    val type: String? = null,
    @SerializedName("student_number") val studentNumber: String? = null,
    @SerializedName("event_date") val eventDate: String? = null,
    // Optional English and Chinese copies of title and body.
    @SerializedName("title_en") val titleEn: String? = null,
    @SerializedName("title_zh") val titleZh: String? = null,
    @SerializedName("body_en") val bodyEn: String? = null,
    @SerializedName("body_zh") val bodyZh: String? = null,
)
