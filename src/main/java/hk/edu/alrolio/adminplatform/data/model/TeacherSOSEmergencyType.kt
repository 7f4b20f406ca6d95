/*
 * Carries one SOS emergency type from JSON: its key, plus optional English and Chinese labels and
 * an icon.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class TeacherSOSEmergencyType(
    @SerializedName("key") val key: String,
    @SerializedName("label_en") val labelEn: String?,
    @SerializedName("label_zh") val labelZh: String?,
    @SerializedName("icon") val icon: String?
)
