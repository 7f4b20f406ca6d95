package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * ECA exemption 回條 payload.
 */
data class EcaExemptionPayload(
    @SerializedName("trigger_eca_code") val triggerEcaCode: String?,
    @SerializedName("training_kind") val trainingKind: String?,
    @SerializedName("training_name_en") val trainingNameEn: String?,
    @SerializedName("training_name_zh") val trainingNameZh: String?,
    @SerializedName("academic_year") val academicYear: String?,
    @SerializedName("valid_from") val validFrom: String?,
    @SerializedName("valid_to") val validTo: String?,
    @SerializedName("submitted") val submitted: Boolean?,
    @SerializedName("submitted_at") val submittedAt: String?,
    @SerializedName("acknowledgement") val acknowledgement: String?,
    @SerializedName("student") val student: EcaExemptionStudent?,
)
