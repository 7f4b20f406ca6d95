/*
 * Chooses where a push notification leads: a true explicit flag or a positive ticket id decides at
 * once, and otherwise the event type decides. The type and ticket id are pulled from the nested
 * data string by regex, not by JSON parsing, so single and double quotes both match.
 */
package hk.edu.alrolio.adminplatform.push

object PushNotificationRouting {
    const val SOS_TICKET_UPDATE = "sos_ticket_update"
    const val NEW_RECORD = "new_record"
    const val SCHOOL_BROADCAST = "school_broadcast"

    private val typePattern = Regex("""["']type["']\s*:\s*["']([^"']+)["']""")
    private val ticketIdPattern = Regex("""["']ticket_id["']\s*:\s*["']?(\d+)""")

    /**
     * A type found in nestedData beats rootType; with neither, the result is empty and matches no
     * route.
     */
    fun eventType(rootType: String?, nestedData: String?): String {
        return nestedData?.takeIf { it.isNotBlank() }
            ?.let { typePattern.find(it)?.groupValues?.getOrNull(1) }
            .orEmpty()
            .ifBlank { rootType.orEmpty() }
    }

    fun shouldOpenMessages(
        explicitOpenMessages: Boolean,
        rootType: String?,
        nestedData: String?,
    ): Boolean {
        return explicitOpenMessages || eventType(rootType, nestedData) == SCHOOL_BROADCAST
    }

    fun shouldOpenRecords(
        explicitOpenRecords: Boolean,
        rootType: String?,
        nestedData: String?,
    ): Boolean {
        return explicitOpenRecords || eventType(rootType, nestedData) == NEW_RECORD
    }

    fun sosTicketId(
        explicitTicketId: Int,
        rootType: String?,
        nestedData: String?,
    ): Int? {
        if (explicitTicketId > 0) return explicitTicketId
        if (eventType(rootType, nestedData) != SOS_TICKET_UPDATE) return null
        // ticket_id may be quoted or bare; a number too large for Int gives null.
        return nestedData?.let { ticketIdPattern.find(it)?.groupValues?.getOrNull(1)?.toIntOrNull() }
    }
}
