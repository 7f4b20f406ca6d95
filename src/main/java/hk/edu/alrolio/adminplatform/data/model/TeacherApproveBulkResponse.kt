/*
 * Gson reply to bulk approval, carrying an ok flag and approved and skipped counts, each null if
 * absent.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class TeacherApproveBulkResponse(
  @SerializedName("ok") val ok: Boolean?,
  @SerializedName("approved") val approved: Int?,
  @SerializedName("skipped") val skipped: Int?
)
