package hk.edu.alrolio.adminplatform.data

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Singleton event bus that forwards incoming push events
 * to any active UI screen.
 */
object PushEventBus {
    /**
     * With no replay, events emitted while nobody collects are dropped; once 32 are buffered for a
     * slow collector, further events are lost.
     */
    private val _events = MutableSharedFlow<PushEvent>(extraBufferCapacity = 32)
    val events: SharedFlow<PushEvent> = _events.asSharedFlow()

    fun emit(event: PushEvent) {
        // tryEmit never suspends, so this can be called from any thread; its false result on a
        // full buffer is ignored.
        _events.tryEmit(event)
    }
}
