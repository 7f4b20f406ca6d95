package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * 单条事件。
 */
data class TeacherSOSTicketEvent(
    @SerializedName("id")
    val id: Int,
    @SerializedName("type")
    val type: String?,
    @SerializedName("actor")
    val actor: TeacherSOSTicketActor?,
    @SerializedName("body")
    val body: String?,
    @SerializedName("photo_url")
    val photoUrl: String?,
    @SerializedName("audio_url")
    val audioUrl: String?,
    @SerializedName("from_status")
    val fromStatus: String?,
    @SerializedName("to_status")
    val toStatus: String?,
    @SerializedName("to_status_label")
    val toStatusLabel: String?,
    @SerializedName("created_at")
    val createdAt: String?,
)
