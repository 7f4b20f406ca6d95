package hk.edu.alrolio.adminplatform.ui

import androidx.compose.runtime.MutableState
import hk.edu.alrolio.adminplatform.Language

/**
 * Same as observeEcaPaymentStatus but passes force = true. The effect of the flag is decided in
 * refreshEcaPaymentStatus.
 */
private suspend fun forceEcaPaymentRefresh(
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
        force = true,
    )
}
