package hk.edu.alrolio.adminplatform

import android.app.Application
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.CancellationException

private suspend fun AppViewModel.applyPushNotificationsEnabled(enabled: Boolean) {
    try {
        if (enabled) {
            val token = FirebaseMessaging.getInstance().token.awaitPushTask()
            sessionStore.saveFcmDeviceToken(token)
        }
        // A false result is thrown so the catch below shows the pending message.
        val synced = registerCurrentAppDeviceIfPossible(forceRegister = true)
        if (!synced) {
            throw IllegalStateException("push_sync_pending")
        }
    } catch (error: CancellationException) {
        // Cancellation must propagate rather than show as a pending sync.
        throw error
    } catch (error: Exception) {
        pushNotificationSettings = pushNotificationSettings.copy(
            statusMessage = if (language == Language.EN) {
                "Your choice is saved. Reconnect to finish updating notifications."
            } else {
                "已儲存你的選擇，重新連線後會完成更新通知設定。"
            },
        )
    } finally {
        // Runs on every exit, so pushPending is always cleared and the system permission re-read.
        pushNotificationSettings = pushNotificationSettings.copy(
            systemNotificationsEnabled = NotificationManagerCompat.from(getApplication<Application>()).areNotificationsEnabled(),
            pushPending = false,
        )
    }
}
