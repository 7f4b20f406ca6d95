/*
 * Wraps a lifecycle observer so that disposing a Compose effect unregisters it from the owner's
 * lifecycle.
 */
package hk.edu.alrolio.adminplatform.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class EcaPaymentObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() = lifecycleOwner.lifecycle.removeObserver(observer)
}
