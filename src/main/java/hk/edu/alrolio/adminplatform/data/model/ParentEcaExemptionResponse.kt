/*
 * Holds a parent's exemption reply as read by Gson: a status flag, message, exemption payload and
 * enrollment state, each possibly null.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class ParentEcaExemptionResponse(
    @SerializedName("ok") val ok: Boolean?,
    @SerializedName("message") val message: String?,
    @SerializedName("exemption") val exemption: EcaExemptionPayload?,
    @SerializedName("state") val state: EcaEnrollmentState?
)
