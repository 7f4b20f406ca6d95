/*
 * Schedule reply holding an ok flag and schedule payload, either possibly null.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class ParentEcaScheduleResponse(
    @SerializedName("ok") val ok: Boolean?,
    @SerializedName("schedule") val schedule: EcaSchedulePayload?
)
