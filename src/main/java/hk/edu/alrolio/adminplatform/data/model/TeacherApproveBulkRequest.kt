/*
 * Body for bulk approval: Gson writes the record ids and one shared note under snake_case keys.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class TeacherApproveBulkRequest(
  @SerializedName("record_ids") val recordIds: List<Int>,
  @SerializedName("approval_note") val approvalNote: String
)
