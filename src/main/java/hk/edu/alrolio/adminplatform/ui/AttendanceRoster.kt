/*
 * Roster read via Gson: enabled flag, optional session, students and review, plus optional slot,
 * title and group fields.
 */
package hk.edu.alrolio.adminplatform.ui

import com.google.gson.annotations.SerializedName

/**
 * Snake-case keys like selected_slot and group_kind map to the camel-case properties below.
 */
data class AttendanceRoster(
    val enabled: Boolean,
    val session: AttendanceSession?,
    val students: List<AttendanceStudent>,
    val review: AttendanceReview,
    // Optional fields; null when absent.
    val slots: List<AttendanceSlot>? = null,
    @SerializedName("selected_slot") val selectedSlot: String? = null,
    val title: String? = null,
    @SerializedName("title_en") val titleEn: String? = null,
    @SerializedName("title_zh") val titleZh: String? = null,
    @SerializedName("group_label") val groupLabel: String? = null,
    @SerializedName("group_kind") val groupKind: String? = null
)
