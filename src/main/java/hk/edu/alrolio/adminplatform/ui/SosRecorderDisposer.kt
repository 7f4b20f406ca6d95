package hk.edu.alrolio.adminplatform.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

private class SosRecorderDisposer(
    private val recorder: SosAudioRecorder,
    private val isSubmittingNowDelegate: State<Boolean>,
) : DisposableEffectResult {
    /**
     * Reads the submitting flag at dispose time; the recording is kept only while submitting.
     */
    override fun dispose() {
        val isSubmitting = isSubmittingNowDelegate.value
        if (!isSubmitting) recorder.discard()
    }
}
