/*
 * Describes one student row as Gson decodes it, with snake_case JSON keys renamed through
 * SerializedName.
 */
package hk.edu.alrolio.adminplatform.ui

import com.google.gson.annotations.SerializedName

data class AttendanceStudent(
    val id: Int,
    @SerializedName("english_name") val englishName: String,
    @SerializedName("chinese_name") val chineseName: String,
    @SerializedName("class_code") val classCode: String,
    @SerializedName("class_number") val classNumber: Int?,
    @SerializedName("photo_url") val photo: String,
    val status: String,
    val version: Int,
    @SerializedName("automatic_status") val automaticStatus: String?,
    val manual: Boolean,
    @SerializedName("has_clash") val hasClash: Boolean = false,
    val clashes: List<AttendanceClash>? = null,
)
