/*
 * Holds one minimum rule for a form as Gson reads it from JSON, with requirement and status text
 * in English and Chinese variants.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only fulfilled is non-null, and a missing key leaves it false.
 */
data class EcaMinimumRule(
    @SerializedName("key") val key: String?,
    @SerializedName("form") val form: Int?,
    @SerializedName("requirement") val requirement: String?,
    @SerializedName("requirement_en") val requirementEn: String?,
    @SerializedName("requirement_zh") val requirementZh: String?,
    @SerializedName("fulfilled") val fulfilled: Boolean,
    @SerializedName("status") val status: String?,
    @SerializedName("status_label_en") val statusLabelEn: String?,
    @SerializedName("status_label_zh") val statusLabelZh: String?
)
