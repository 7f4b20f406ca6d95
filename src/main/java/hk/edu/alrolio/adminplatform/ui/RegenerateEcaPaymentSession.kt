/*
 * Runs one QR-code regeneration, marking it in progress and then storing either the new payment
 * session or an error message in the caller's Compose state holders.
 */
package hk.edu.alrolio.adminplatform.ui

import androidx.compose.runtime.MutableState
import hk.edu.alrolio.adminplatform.Language
import hk.edu.alrolio.adminplatform.data.model.EcaPaymentSession

private suspend fun regenerateEcaPaymentSession(
    onCreatePaymentSession: suspend () -> EcaPaymentSession?,
    language: Language,
    isRegeneratingState: MutableState<Boolean>,
    errorMessageState: MutableState<String?>,
    activePaymentState: MutableState<EcaPaymentSession?>,
): Unit {
    isRegeneratingState.value = true
    // Clears any earlier error so that a successful retry shows no stale message.
    errorMessageState.value = null
    val payment = onCreatePaymentSession()
    if (payment != null) {
        activePaymentState.value = payment
    } else {
        // A null result leaves the previously active session in place, so only the error text
        // changes.
        errorMessageState.value = tr(
            language,
            "Unable to generate a new QR code.",
            "未能產生新的二維碼。",
        )
    }
    isRegeneratingState.value = false
}
