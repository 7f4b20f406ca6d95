/*
 * Models one teacher emergency ticket as Gson reads it from JSON. Each property is bound by
 * @SerializedName to its snake_case key, so the Kotlin names can differ from the wire names.
 * Nested events appear twice: once as a single latestEvent and once as the full events list.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * All properties except id are nullable, so a key missing from the JSON leaves that property null.
 * Timestamps such as createdAt stay raw strings and are not parsed here. English and Chinese
 * labels arrive as separate fields.
 */
data class TeacherSOSTicket(
    @SerializedName("id") val id: Int,
    @SerializedName("reference") val reference: String?,
    @SerializedName("status") val status: String?,
    @SerializedName("status_label") val statusLabel: String?,
    @SerializedName("teacher") val teacher: String?,
    @SerializedName("emergency_type") val emergencyType: String?,
    @SerializedName("emergency_label_en") val emergencyLabelEn: String?,
    @SerializedName("emergency_label_zh") val emergencyLabelZh: String?,
    @SerializedName("room") val room: String?,
    @SerializedName("location") val location: String?,
    @SerializedName("class_code") val classCode: String?,
    @SerializedName("missing_student") val missingStudent: String?,
    @SerializedName("remark") val remark: String?,
    @SerializedName("original_photo_url") val originalPhotoUrl: String?,
    @SerializedName("original_audio_url") val originalAudioUrl: String?,
    @SerializedName("created_at") val createdAt: String?,
    @SerializedName("last_activity_at") val lastActivityAt: String?,
    @SerializedName("acknowledged_at") val acknowledgedAt: String?,
    @SerializedName("settled_at") val settledAt: String?,
    @SerializedName("resolution_note") val resolutionNote: String?,
    @SerializedName("latest_event") val latestEvent: TeacherSOSTicketEvent?,
    @SerializedName("unread_count") val unreadCount: Int?,
    @SerializedName("can_reopen") val canReopen: Boolean?,
    @SerializedName("events") val events: List<TeacherSOSTicketEvent>?
)
