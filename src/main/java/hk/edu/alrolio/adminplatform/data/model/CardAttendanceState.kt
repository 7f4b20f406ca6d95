/*
 * Gson model of one attendance period for a card, with Chinese and English labels and helpers that
 * format the update time and status.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class CardAttendanceState(
    val period: String,
    val status: String,
    @SerializedName("label_zh") val labelZh: String,
    @SerializedName("label_en") val labelEn: String,
    val source: String,
    @SerializedName("source_label_zh") val sourceLabelZh: String,
    @SerializedName("source_label_en") val sourceLabelEn: String,
    @SerializedName("teacher_confirmed") val teacherConfirmed: Boolean,
    @SerializedName("has_teacher_update") val hasTeacherUpdate: Boolean,
    @SerializedName("updated_at") val updatedAt: String? = null,
    val version: Int = 0
) {
    /**
     * Skips 11 characters and keeps 5, so "YYYY-MM-DDTHH:MM:SS" gives "HH:MM"; a null updatedAt
     * gives an empty string.
     */
    val updatedTime: String
        get() = updatedAt?.drop(11)?.take(5).orEmpty()

    fun displayStatus(english: Boolean): String {
        val label = if (english) labelEn else labelZh
        // A teacher-confirmed or blank status shows the bare label; any other status is marked as
        // automatic.
        if (teacherConfirmed) return label
        if (status.isEmpty()) return label
        return if (english) "Auto: $label" else "自動：$label"
    }
}
