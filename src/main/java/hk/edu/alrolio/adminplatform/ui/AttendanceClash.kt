/*
 * Holds one clashing activity, read by Gson from snake_case fields, with English and Chinese
 * titles, a date and start and end times.
 */
package hk.edu.alrolio.adminplatform.ui

import com.google.gson.annotations.SerializedName

data class AttendanceClash(
    @SerializedName("eca_code") val code: String,
    @SerializedName("title_en") val titleEn: String,
    @SerializedName("title_zh") val titleZh: String,
    val date: String,
    val start: String,
    val end: String,
)
