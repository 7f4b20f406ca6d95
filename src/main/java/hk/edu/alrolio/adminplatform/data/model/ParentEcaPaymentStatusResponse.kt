/*
 * Payment status reply with an ok flag and enrollment state, each possibly null.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class ParentEcaPaymentStatusResponse(
    @SerializedName("ok") val ok: Boolean?,
    @SerializedName("state") val state: EcaEnrollmentState?
)
