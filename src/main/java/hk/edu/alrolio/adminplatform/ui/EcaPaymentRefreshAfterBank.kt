package hk.edu.alrolio.adminplatform.ui

import androidx.compose.runtime.MutableState

import hk.edu.alrolio.adminplatform.Language

/** Refresh after returning from the bank launcher. */
internal suspend fun refreshPaymentAfterBank(
    onRefreshPaymentStatus: suspend () -> Boolean,
    onDismiss: () -> Unit,
    language: Language,
    isRefreshing: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
    // Same call as refreshPaymentOnRequest except the last argument is false.
    refreshStatus(
        onRefreshPaymentStatus,
        onDismiss,
        language,
        isRefreshing,
        errorMessage,
        false
    )
}
