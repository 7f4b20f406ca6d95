/*
 * Asks a callback for a new payment session, then either installs it as the active payment or
 * shows a localized error, with a busy flag set around the call.
 */
package hk.edu.alrolio.adminplatform.ui

import androidx.compose.runtime.MutableState

import hk.edu.alrolio.adminplatform.Language
import hk.edu.alrolio.adminplatform.data.model.EcaPaymentSession

/** Regenerate the payment QR code. */
internal suspend fun regenerateEcaPayment(
    onRegenerateEcaPayment: suspend () -> EcaPaymentSession?,
    language: Language,
    isRegenerating: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    activePayment: MutableState<EcaPaymentSession?>
) {
    // Clearing the old error first means a stale message never shows beside a fresh session.
    isRegenerating.value = true
    errorMessage.value = null
    val regeneratedPayment = onRegenerateEcaPayment()
    if (regeneratedPayment != null) {
        activePayment.value = regeneratedPayment
    } else {
        errorMessage.value = tr(
            language,
            "Unable to generate a new QR code. Refresh payment status and try again.",
            "未能產生新的二維碼，請先重新整理付款狀態後再試。"
        )
    }
    isRegenerating.value = false
}
