/*
 * Holds a student record that Gson fills from the JSON keys in each SerializedName annotation.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only id is non-nullable; the other fields may be null.
 */
data class TeacherSummonStudent(
    @SerializedName("id") val id: Int,
    @SerializedName("student_number") val studentNumber: String?,
    @SerializedName("classcode") val classcode: String?,
    @SerializedName("no") val no: String?,
    @SerializedName("ename") val ename: String?,
    @SerializedName("cname") val cname: String?,
    @SerializedName("photo_url") val photoUrl: String?
)
