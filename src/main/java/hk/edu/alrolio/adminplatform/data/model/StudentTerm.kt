/*
 * Gson model of one term; its dates stay raw strings, and every field is nullable, so missing keys
 * yield null rather than defaults.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class StudentTerm(
  @SerializedName("id") val id: Int?,
  @SerializedName("academic_year") val academicYear: String?,
  @SerializedName("term_no") val termNo: Int?,
  @SerializedName("start_date") val startDate: String?,
  @SerializedName("end_date") val endDate: String?,
  @SerializedName("is_current") val isCurrent: Boolean?
)
