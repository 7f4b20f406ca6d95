/*
 * Reply to a payment start: an optional payment session alongside the message, ok flag and
 * refreshed enrollment state, all nullable.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class ParentEcaPaymentInitiateResponse(
    @SerializedName("ok") val ok: Boolean?,
    @SerializedName("message") val message: String?,
    @SerializedName("payment") val payment: EcaPaymentSession?,
    @SerializedName("state") val state: EcaEnrollmentState?
)
