/*
 * Body for creating records for several students in one call: one misconduct id, consequence,
 * incident date string and remarks apply to every listed student id.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class TeacherCreateBulkRequest(
  @SerializedName("student_ids") val studentIds: List<Int>,
  @SerializedName("misconduct_id") val misconductId: Int,
  @SerializedName("consequence") val consequence: String,
  @SerializedName("incident_date") val incidentDate: String,
  @SerializedName("remarks") val remarks: String
)
