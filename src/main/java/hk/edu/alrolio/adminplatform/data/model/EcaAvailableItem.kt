/*
 * Holds one ECA offered for enrolment, filled by Gson from JSON; each SerializedName annotation
 * maps a snake_case key onto its camelCase property.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only id is non-nullable, so every other field can be null when its JSON key is missing or null.
 */
data class EcaAvailableItem(
    @SerializedName("id") val id: Int,
    @SerializedName("eca_code") val ecaCode: String?,
    @SerializedName("eca_name") val ecaName: String?,
    @SerializedName("eca_name_en") val ecaNameEn: String?,
    @SerializedName("eca_name_zh") val ecaNameZh: String?,
    @SerializedName("days") val days: List<String>?,
    @SerializedName("current_entries") val currentEntries: Int?,
    @SerializedName("max_participants") val maxParticipants: Int?,
    @SerializedName("is_full") val isFull: Boolean?,
    @SerializedName("requires_exemption") val requiresExemption: Boolean?,
)
