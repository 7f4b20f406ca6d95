package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * Shown as display, else the Chinese name, else the name; any of them may be null.
 */
data class TeacherMisconductInfo(
    @SerializedName("display") val display: String?,
    @SerializedName("name_zh") val nameZh: String?,
    @SerializedName("name") val name: String?,
)
