/*
 * Gson-mapped student identity made of class code, number and name, each a nullable string.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class EcaStudentIdentity(
    @SerializedName("classcode") val classcode: String?,
    @SerializedName("no") val no: String?,
    @SerializedName("ename") val ename: String?
)
