package hk.edu.alrolio.adminplatform.data

/**
 * Push notification events forwarded to active UI screens via [PushEventBus].
 */
sealed interface PushEvent {
    /** A student card tap event occurred. */
    data object CardTap : PushEvent

    /** A new message arrived. */
    data object NewMessage : PushEvent

    /** An SOS ticket update arrived for the given ticket. */
    data class SOSTicketUpdate(val ticketId: Int) : PushEvent

    /** A new record entry was created. */
    data object NewRecord : PushEvent

    /** The device FCM token was refreshed. */
    data class TokenRefreshed(val token: String) : PushEvent
}
