/*
 * Reply to a poll for conduct record changes: the latest id, whether anything is new, and the
 * records, all nullable.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class RecordChangesResponse(
    @SerializedName("ok") val ok: Boolean?,
    @SerializedName("latest_id") val latestId: Long?,
    @SerializedName("has_new") val hasNew: Boolean?,
    @SerializedName("records") val records: List<ConductRecord>?
)
