/*
 * Receives Firebase Cloud Messaging traffic: new device tokens are stored and announced, and each
 * incoming message is classified by PushNotificationRouting, announced on PushEventBus and usually
 * turned into a system notification. onMessageReceived picks the bus event, channel and tap
 * target, and showNotification checks the user setting and runtime permission before it posts a
 * notification that opens MainActivity with extras named by the companion constants. Bus events
 * are emitted before that check, so in-app listeners hear about messages even when nothing is
 * posted.
 */
package hk.edu.alrolio.adminplatform.push

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import hk.edu.alrolio.adminplatform.MainActivity
import hk.edu.alrolio.adminplatform.R
import hk.edu.alrolio.adminplatform.data.PushEvent
import hk.edu.alrolio.adminplatform.data.PushEventBus
import hk.edu.alrolio.adminplatform.data.SessionStore

class TTCFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        SessionStore(applicationContext).saveFcmDeviceToken(token)
        PushEventBus.emit(PushEvent.TokenRefreshed(token))
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        // Routing reads both the top-level type key and the nested data payload, and each branch
        // below ends with a return.
        val type = PushNotificationRouting.eventType(message.data["type"], message.data["data"])
        if (type == "card_tap") {
            PushEventBus.emit(PushEvent.CardTap)
            // Card taps need this extra opt-in on top of the general push setting that
            // showNotification checks.
            if (SessionStore(applicationContext).cardTapNotificationsEnabled()) {
                showNotification(
                    title = message.notification?.title ?: "TTCApp",
                    body = message.notification?.body ?: "",
                    channelId = "ttcapp_attendance",
                    cardStudentNumber = message.data["student_number"],
                    cardDate = message.data["event_date"],
                    stableId = message.data["event_id"]?.hashCode()
                )
            }
            return
        }

        if (type == PushNotificationRouting.NEW_RECORD) {
            PushEventBus.emit(PushEvent.NewRecord)
            showNotification(
                title = message.notification?.title ?: "TTCApp",
                body = message.notification?.body ?: "A new conduct record update is available.",
                channelId = "erecord_updates",
                openRecords = true
            )
            return
        }

        if (type == PushNotificationRouting.SCHOOL_BROADCAST) {
            PushEventBus.emit(PushEvent.NewMessage)
            showNotification(
                title = message.notification?.title ?: "TTCApp",
                body = message.notification?.body ?: "You have a new school message.",
                channelId = "ttcapp_emergency",
                openMessages = true
            )
            return
        }

        // Any type not matched above, including null, gets a generic notification only when the
        // payload has a non-blank title or body; otherwise the message is dropped without a bus
        // event.
        if (type != PushNotificationRouting.SOS_TICKET_UPDATE) {
            val title = message.notification?.title
            val body = message.notification?.body
            if (!title.isNullOrBlank() || !body.isNullOrBlank()) {
                showNotification(
                    title = title ?: "TTCApp",
                    body = body ?: "You have a new notification.",
                    channelId = "erecord_updates"
                )
            }
            return
        }

        // A numeric ticket_id field is tried first, then the routing parser; if neither gives an
        // id, the message is ignored with no event and no notification.
        val sosTicketId = message.data["ticket_id"]?.toIntOrNull()
            ?: PushNotificationRouting.sosTicketId(
                0,
                message.data["type"],
                message.data["data"]
            ) ?: return

        PushEventBus.emit(PushEvent.SOSTicketUpdate(sosTicketId))
        showNotification(
            title = message.notification?.title ?: "SOS ticket update",
            body = message.notification?.body ?: "Your SOS ticket has been updated.",
            channelId = "ttcapp_emergency",
            sosTicketId = sosTicketId
        )
    }

    private fun showNotification(
        title: String,
        body: String,
        channelId: String,
        openMessages: Boolean = false,
        openRecords: Boolean = false,
        sosTicketId: Int? = null,
        cardStudentNumber: String? = null,
        cardDate: String? = null,
        stableId: Int? = null
    ) {
        // From Android 13 on, posting also needs the POST_NOTIFICATIONS runtime grant; earlier
        // versions only need the in-app setting.
        val postingAllowed = SessionStore(applicationContext).pushNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
        if (!postingAllowed) return

        // The fallback keeps only the low 32 bits of the millisecond clock, so it can be negative,
        // and two messages in the same millisecond share an id.
        val id = stableId ?: System.currentTimeMillis().toInt()
        val intent = Intent(this, MainActivity::class.java).apply {
            // With SINGLE_TOP and CLEAR_TOP, an existing MainActivity is reused and gets these
            // extras through onNewIntent.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (cardStudentNumber != null) {
                putExtra("type", "card_tap")
                putExtra("student_number", cardStudentNumber)
                putExtra("event_date", cardDate)
            }
            if (openMessages) putExtra(EXTRA_OPEN_MESSAGES, true)
            if (openRecords) putExtra(EXTRA_OPEN_RECORDS, true)
            if (sosTicketId != null) putExtra(EXTRA_SOS_TICKET_ID, sosTicketId)
        }
        // The request code is the notification id, so each distinct id keeps its own
        // PendingIntent, and FLAG_UPDATE_CURRENT overwrites the extras when an id repeats.
        val pending = PendingIntent.getActivity(
            this,
            id,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        // Any exception from notify is swallowed, leaving the bus event as the only signal of the
        // message.
        runCatching { NotificationManagerCompat.from(this).notify(id, notification) }
    }

    companion object {
        const val EXTRA_OPEN_MESSAGES = "hk.edu.alrolio.adminplatform.OPEN_MESSAGES"
        const val EXTRA_OPEN_RECORDS = "hk.edu.alrolio.adminplatform.OPEN_RECORDS"
        const val EXTRA_SOS_TICKET_ID = "hk.edu.alrolio.adminplatform.SOS_TICKET_ID"

        fun clearSchoolBroadcastNotifications(context: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            // This cancels SOS ticket notifications as well as school broadcasts, because both are
            // posted on this channel.
            manager.activeNotifications
                .filter { it.notification.channelId == "ttcapp_emergency" }
                .forEach { manager.cancel(it.tag, it.id) }
        }
    }
}
