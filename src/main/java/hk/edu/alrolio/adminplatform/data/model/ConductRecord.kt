/*
 * Describes one conduct record as Gson reads it from JSON. Most keys accept alternate names, so
 * responses that use different field names fill the same properties, and every field is nullable
 * because any key may be missing.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class ConductRecord(
    @SerializedName("id") val id: String?,
    @SerializedName(value = "title", alternate = ["item_name"]) val title: String?,
    @SerializedName("category") val category: String?,
    @SerializedName(value = "recorded_teacher_name", alternate = ["recorded_by_name", "recorded_by", "teacher_name", "recorded_teacher"]) val recordedTeacherName: String?,
    @SerializedName(value = "approved_teacher_name", alternate = ["approved_by_name", "approved_by", "approved_teacher", "approver_name"]) val approvedTeacherName: String?,
    @SerializedName("status") val status: String?,
    @SerializedName("approved") val approved: Boolean?,
    @SerializedName(value = "consequence", alternate = ["adjustment"]) val consequence: String?,
    @SerializedName("points_delta") val pointsDelta: Int?,
    @SerializedName("display_mode") val displayMode: String? = null,
    @SerializedName("occurrence_count") val occurrenceCount: Int? = null,
    @SerializedName("created_at") val createdAt: String?,
    @SerializedName("incident_date") val incidentDate: String?,
    @SerializedName("date") val date: String?,
    @SerializedName(value = "remark", alternate = ["remarks"]) val remark: String?,
    @SerializedName(value = "detail", alternate = ["details"]) val details: String?,
    @SerializedName(value = "approved_at", alternate = ["approve_date", "approval_date"]) val approvedAt: String? = null,
)
