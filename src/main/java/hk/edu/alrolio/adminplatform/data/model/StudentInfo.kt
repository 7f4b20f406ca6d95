/*
 * Holds a student's profile: name, class, student number, no, photo link and grade.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * Gson fills name from name, ename or cname and className from class or classcode; if several
 * appear, the last one read wins.
 */
data class StudentInfo(
    @SerializedName(value = "name", alternate = ["ename", "cname"]) val name: String?,
    @SerializedName(value = "class", alternate = ["classcode"]) val className: String?,
    @SerializedName("student_number") val studentNumber: String?,
    @SerializedName("no") val no: String?,
    @SerializedName("photo_url") val photoUrl: String?,
    @SerializedName("grade") val grade: Int?
)
