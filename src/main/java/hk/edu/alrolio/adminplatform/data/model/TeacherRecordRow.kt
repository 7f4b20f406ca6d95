/*
 * Holds one conduct record as Gson reads it from JSON, with the student's and the misconduct's
 * details nested in their own objects, plus fields for recording, approval and deletion.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field except id is nullable, so a key absent from the JSON leaves that field null.
 * recordedBy and approvedBy also accept the listed alternate keys; if several appear in one
 * object, Gson keeps the last one it reads.
 */
data class TeacherRecordRow(
    @SerializedName("id") val id: Int,
    @SerializedName("incident_date") val incidentDate: String?,
    @SerializedName("created_at") val createdAt: String?,
    @SerializedName("student") val student: TeacherRecordStudentInfo?,
    @SerializedName("misconduct") val misconduct: TeacherMisconductInfo?,
    @SerializedName("consequence") val consequence: String?,
    @SerializedName("points_delta") val pointsDelta: Int?,
    @SerializedName("display_adjustment") val displayAdjustment: String?,
    @SerializedName("status") val status: String?,
    @SerializedName("remarks") val remarks: String?,
    @SerializedName("recorded_by", alternate = ["recorded_by_name", "recorded_teacher_name", "teacher_name"]) val recordedBy: String?,
    @SerializedName("approved_by", alternate = ["approved_by_name", "approved_teacher_name", "approved_teacher", "approver_name"]) val approvedBy: String?,
    @SerializedName("approved_at") val approvedAt: String?,
    @SerializedName("approval_note") val approvalNote: String?,
    @SerializedName("can_delete") val canDelete: Boolean?,
    @SerializedName("delete_requires_approval") val deleteRequiresApproval: Boolean?,
    @SerializedName("delete_request_pending") val deleteRequestPending: Boolean?
)
