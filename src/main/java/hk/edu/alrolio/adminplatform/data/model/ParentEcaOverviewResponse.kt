/*
 * Overview reply carrying an ok flag and the enrollment state, either possibly null.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class ParentEcaOverviewResponse(
    @SerializedName("ok") val ok: Boolean?,
    @SerializedName("state") val state: EcaEnrollmentState?
)
