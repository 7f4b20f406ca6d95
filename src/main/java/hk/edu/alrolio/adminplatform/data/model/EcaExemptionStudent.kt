/*
 * Gson fills this student record from JSON, binding each snake_case key to its camelCase property;
 * any missing key leaves that property null.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class EcaExemptionStudent(
    @SerializedName("student_number") val studentNumber: String?,
    @SerializedName("english_name") val englishName: String?,
    @SerializedName("chinese_name") val chineseName: String?,
    @SerializedName("classcode") val classcode: String?,
    @SerializedName("class_number") val classNumber: Int?
)
