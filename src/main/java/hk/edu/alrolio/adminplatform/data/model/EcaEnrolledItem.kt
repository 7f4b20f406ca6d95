/*
 * Holds one enrolled ECA record parsed by Gson, carrying its own id beside separate enrollment and
 * ECA ids, with the fee kept as text.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only id is non-nullable; callers must handle null in every other field.
 */
data class EcaEnrolledItem(
    @SerializedName("id") val id: Int,
    @SerializedName("enrollment_id") val enrollmentId: Int?,
    @SerializedName("eca_id") val ecaId: Int?,
    @SerializedName("eca_code") val ecaCode: String?,
    @SerializedName("eca_name") val ecaName: String?,
    @SerializedName("eca_name_en") val ecaNameEn: String?,
    @SerializedName("eca_name_zh") val ecaNameZh: String?,
    @SerializedName("days") val days: List<String>?,
    @SerializedName("is_preselected") val isPreselected: Boolean?,
    @SerializedName("net_fee") val netFee: String?,
)
