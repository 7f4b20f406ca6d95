/*
 * Delegates to the shared refreshStatus helper, passing the caller's callbacks and state holders
 * through unchanged.
 */
package hk.edu.alrolio.adminplatform.ui

import androidx.compose.runtime.MutableState

import hk.edu.alrolio.adminplatform.Language

/** Refreshes the payment status with the final flag set. */
internal suspend fun refreshPaymentOnRequest(
    onRefreshPaymentStatus: suspend () -> Boolean,
    onDismiss: () -> Unit,
    language: Language,
    isRefreshing: MutableState<Boolean>,
    errorMessage: MutableState<String?>
) {
    // The trailing true is what separates this path from the post-bank refresh.
    refreshStatus(
        onRefreshPaymentStatus,
        onDismiss,
        language,
        isRefreshing,
        errorMessage,
        true
    )
}
