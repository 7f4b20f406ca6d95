/*
 * Carries a schedule's fee totals, payment status and payment window, filled by Gson from the JSON
 * keys named in each @SerializedName.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * Amounts and dates stay unparsed strings, and any field is null when its key is absent.
 */
data class EcaSchedulePaymentSummary(
    @SerializedName("total_fee_base") val totalFeeBase: String?,
    @SerializedName("discount_total") val discountTotal: String?,
    @SerializedName("total_fee_due") val totalFeeDue: String?,
    @SerializedName("paid_amount") val paidAmount: String?,
    @SerializedName("outstanding_amount") val outstandingAmount: String?,
    @SerializedName("payment_status_label") val paymentStatusLabel: String?,
    @SerializedName("can_pay_now") val canPayNow: Boolean?,
    @SerializedName("payment_start") val paymentStart: String?,
    @SerializedName("payment_end") val paymentEnd: String?,
)
