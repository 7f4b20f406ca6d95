/*
 * Describes one meeting slot of an activity, with its date, times, clash flags and attendance
 * labels, filled by Gson from the JSON keys named in each @SerializedName.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * latestEcaScheduleAdditions reads addedOn: it ignores values that are not valid yyyy-MM-dd dates
 * and keeps only the rows that share the latest date.
 */
data class EcaScheduleRow(
    @SerializedName("slot_id") val slotId: Int?,
    @SerializedName("eca_id") val ecaId: Int?,
    @SerializedName("eca_code") val ecaCode: String?,
    @SerializedName("eca_name") val ecaName: String?,
    @SerializedName("eca_name_en") val ecaNameEn: String?,
    @SerializedName("eca_name_zh") val ecaNameZh: String?,
    @SerializedName("meeting_date") val meetingDate: String?,
    @SerializedName("day") val day: String?,
    @SerializedName("start_time") val startTime: String?,
    @SerializedName("end_time") val endTime: String?,
    @SerializedName("has_clash") val hasClash: Boolean?,
    @SerializedName("clash_with") val clashWith: List<String>?,
    @SerializedName("attendance_label") val attendanceLabel: String?,
    @SerializedName("attendance_short") val attendanceShort: String?,
    @SerializedName("google_url") val googleUrl: String?,
    @SerializedName("added_at") val addedAt: String? = null,
    @SerializedName("added_on") val addedOn: String? = null,
)
