/*
 * Sets up app-wide state when the process starts: it builds the shared AppContainer, registers the
 * notification channels, starts Firebase and matches messaging auto-init to the user's stored push
 * setting. When push is on, it fetches the device token, saves it in the session store and posts
 * it on PushEventBus so listeners can act on it. appContainer is assigned first because the rest
 * of onCreate reads its sessionStore.
 */
package hk.edu.alrolio.adminplatform

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import hk.edu.alrolio.adminplatform.data.PushEvent
import hk.edu.alrolio.adminplatform.data.PushEventBus

class TTCApplication : Application() {

    /**
     * Assigned once in onCreate; it is lateinit, so reading it before that throws.
     */
    lateinit var appContainer: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Created before anything else, because the push setting and the token saving below both
        // go through its sessionStore.
        appContainer = AppContainer(this)
        createNotificationChannel()

        // Firebase's start-up provider has done this already wherever providers run; a host that
        // runs none (Robolectric) gets it here, from the same resource values.
        FirebaseApp.initializeApp(this)
        val pushEnabled = appContainer.sessionStore.pushNotificationsEnabled()
        // With push turned off, this stops Firebase Messaging from generating a token by itself.
        FirebaseMessaging.getInstance().isAutoInitEnabled = pushEnabled
        if (pushEnabled) {
            refreshFcmToken()
        }
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26 (O), so older versions have nothing to
        // register.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannels(
            listOf(
                NotificationChannel(
                    "erecord_updates",
                    "TTCApp Updates",
                    NotificationManager.IMPORTANCE_DEFAULT,
                ).apply {
                    description = "New conduct record updates for parent portal."
                },
                NotificationChannel(
                    "ttcapp_emergency",
                    "TTCApp School Messages",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "School broadcasts and urgent TTCApp messages."
                    enableVibration(true)
                },
                NotificationChannel(
                    "ttcapp_attendance",
                    "拍卡通知 / Card taps",
                    NotificationManager.IMPORTANCE_DEFAULT,
                ),
            ),
        )
    }

    private fun refreshFcmToken() {
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token ->
                if (token.isNullOrBlank()) return@addOnSuccessListener
                appContainer.sessionStore.saveFcmDeviceToken(token)
                PushEventBus.emit(PushEvent.TokenRefreshed(token))
            }
    }
}
