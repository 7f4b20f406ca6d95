/*
 * Carries one student entry decoded from JSON by Gson, pairing an integer value key with optional
 * names, class, photo and status flags.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * value is the only field that is neither nullable nor defaulted; the absence, SEN flags and
 * absence_dates default to false or empty but are still nullable.
 */
data class TeacherStudentOption(
    @SerializedName("value")
    val value: Int,
    @SerializedName("student_number")
    val studentNumber: String?,
    @SerializedName("classcode")
    val classcode: String?,
    @SerializedName("no")
    val no: String?,
    @SerializedName("ename")
    val ename: String?,
    @SerializedName("cname")
    val cname: String?,
    @SerializedName("label")
    val label: String?,
    @SerializedName("photo_url")
    val photoUrl: String?,
    @SerializedName("is_absent_today")
    val isAbsentToday: Boolean? = false,
    @SerializedName("is_sen_case")
    val isSenCase: Boolean? = false,
    @SerializedName("absence_dates")
    val absenceDates: List<String>? = emptyList()
)
