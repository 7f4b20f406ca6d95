/*
 * Parses the create reply, where ok and duplicate are nullable and may read as null.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class TeacherSummonCreateResponse(
    @SerializedName("ok") val ok: Boolean?,
    @SerializedName("duplicate") val duplicate: Boolean?,
    @SerializedName("batch") val batch: TeacherSummonBatch,
)
