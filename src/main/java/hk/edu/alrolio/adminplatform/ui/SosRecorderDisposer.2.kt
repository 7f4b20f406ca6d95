package hk.edu.alrolio.adminplatform.ui

import androidx.compose.runtime.DisposableEffectResult

/** Discards any pending recording when the SOS ticket screen leaves composition. */
class SosRecorderDisposer(
    private val recorder: SosAudioRecorder,
) : DisposableEffectResult {
    /**
     * Called when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        recorder.discard()
    }
}
