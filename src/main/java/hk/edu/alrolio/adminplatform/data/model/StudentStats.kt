/*
 * Gson model with a single nullable approved count, null when absent.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class StudentStats(
  @SerializedName("approved_count") val approvedCount: Int?
)
