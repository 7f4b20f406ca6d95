/*
 * Holds one ECA enrollment snapshot that Gson fills from the JSON keys named in the annotations,
 * covering limits, periods, fees, payment sessions and invoice rows. Any key missing from the JSON
 * arrives as null. The only logic is canAccessSchedule, which decides schedule access from the
 * server flag or the payment fields.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName
import java.util.Locale

/**
 * Every property is nullable, so callers must handle null for each field.
 */
data class EcaEnrollmentState(
    @SerializedName("student") val student: EcaStudentIdentity?,
    @SerializedName("current_count") val currentCount: Int?,
    @SerializedName("max_ecas") val maxEcas: Int?,
    @SerializedName("can_edit") val canEdit: Boolean?,
    @SerializedName("is_application_period") val isApplicationPeriod: Boolean?,
    @SerializedName("is_payment_period") val isPaymentPeriod: Boolean?,
    @SerializedName("is_paid") val isPaid: Boolean?,
    @SerializedName("can_view_schedule") val canViewSchedule: Boolean?,
    @SerializedName("days_taken") val daysTaken: List<String>?,
    @SerializedName("exemption") val exemption: EcaExemptionPayload?,
    @SerializedName("minimum_rule") val minimumRule: EcaMinimumRule?,
    @SerializedName("introduction_documents") val introductionDocuments: List<EcaIntroductionDocument>?,
    @SerializedName("enrolled_ecas") val enrolledEcas: List<EcaEnrolledItem>?,
    @SerializedName("available_ecas") val availableEcas: List<EcaAvailableItem>?,
    @SerializedName("total_fee_base") val totalFeeBase: String?,
    @SerializedName("discount_total") val discountTotal: String?,
    @SerializedName("total_fee_due") val totalFeeDue: String?,
    @SerializedName("paid_amount") val paidAmount: String?,
    @SerializedName("outstanding_amount") val outstandingAmount: String?,
    @SerializedName("payment_status") val paymentStatus: String?,
    @SerializedName("payment_status_label") val paymentStatusLabel: String?,
    @SerializedName("can_pay_now") val canPayNow: Boolean?,
    @SerializedName("gateway_provider") val gatewayProvider: String?,
    @SerializedName("gateway_provider_label") val gatewayProviderLabel: String?,
    @SerializedName("gateway_hkt_methods") val gatewayHktMethods: List<EcaHktMethod>?,
    @SerializedName("latest_payment") val latestPayment: EcaPaymentSession?,
    @SerializedName("latest_success_payment") val latestSuccessPayment: EcaPaymentSession?,
    @SerializedName("invoice_rows") val invoiceRows: List<EcaInvoiceRow>?
) {
    // Server flag wins; otherwise derive access from the payment state
    val canAccessSchedule: Boolean
        get() {
            // An explicit false from the server also wins here, even when isPaid is true.
            if (canViewSchedule != null) return canViewSchedule
            // Only true grants access; false or null falls through to the status check.
            if (isPaid == true) return true
            // A null status becomes an empty string, and Locale.ROOT lowercasing makes " PAID "
            // match "paid" whatever the device locale.
            val status = (paymentStatus ?: "").trim().lowercase(Locale.ROOT)
            // "no_fee" grants access only when currentCount is above zero (null counts as 0),
            // while any other status, including empty, denies access.
            return when (status) {
                "paid" -> true
                "no_fee" -> (currentCount ?: 0) > 0
                else -> false
            }
        }
}
