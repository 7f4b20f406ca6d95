/*
 * Holds the student details nested inside a teacher record's student object.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is a nullable string, so Gson leaves any absent key null.
 */
data class TeacherRecordStudentInfo(
    @SerializedName("student_number") val studentNumber: String?,
    @SerializedName("classcode") val classcode: String?,
    @SerializedName("no") val no: String?,
    @SerializedName("ename") val ename: String?,
    @SerializedName("cname") val cname: String?,
    @SerializedName("photo_url") val photoUrl: String?
)
