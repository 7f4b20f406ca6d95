/*
 * Describes an attendance class whose per-period data sits in a map keyed by period name, with its
 * title chosen by language.
 */
package hk.edu.alrolio.adminplatform.ui

import com.google.gson.annotations.SerializedName

data class AttendanceClass(
    @SerializedName("class_code") val code: String,
    val periods: Map<String, AttendancePeriod>,
    val title: String? = null,
    @SerializedName("title_en") val titleEn: String? = null,
    @SerializedName("title_zh") val titleZh: String? = null,
    val groupKind: String? = null,
    val lessonDescription: String? = null,
) {
    /**
     * Library and unmapped groups get fixed labels in either language. Otherwise the title for the
     * chosen language is used, falling back to title and then code, so English with titleEn and
     * title both null returns code.
     */
    fun displayTitle(english: Boolean): String {
        if (groupKind == "library") {
            return if (english) "Library" else "圖書館"
        }
        if (groupKind == "unmapped") {
            return if (english) "Needs mapping" else "待對應"
        }
        return if (english) titleEn ?: title ?: code else titleZh ?: title ?: code
    }
}
