/*
 * Wraps a list of batches, where count is its own server field and is not taken from results.size.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class TeacherSummonListResponse(
    @SerializedName("ok") val ok: Boolean?,
    @SerializedName("count") val count: Int,
    @SerializedName("results") val results: List<TeacherSummonBatch>,
)
