package hk.edu.alrolio.adminplatform.ui

import androidx.compose.runtime.MutableState
import hk.edu.alrolio.adminplatform.Language

/**
 * Non-forced refresh that passes force = false. All state handling lives in
 * refreshEcaPaymentStatus.
 */
private suspend fun observeEcaPaymentStatus(
    onRefreshPaymentStatus: suspend () -> Boolean,
    onDismiss: () -> Unit,
    language: Language,
    isRefreshingState: MutableState<Boolean>,
    errorMessageState: MutableState<String?>,
): Unit {
    refreshEcaPaymentStatus(
        onRefreshPaymentStatus = onRefreshPaymentStatus,
        onDismiss = onDismiss,
        language = language,
        isRefreshingState = isRefreshingState,
        errorMessageState = errorMessageState,
        force = false,
    )
}
