package hk.edu.alrolio.adminplatform

import android.app.Application
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import hk.edu.alrolio.adminplatform.data.SessionStore
import hk.edu.alrolio.adminplatform.push.PushNotificationSettingsState
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class AppViewModel(application: Application) : AndroidViewModel(application) {
    val sessionStore = SessionStore(application)
    // Serializes device registration so overlapping syncs cannot interleave.
    private val pushDeviceSyncMutex = Mutex()

    fun setPushNotificationsEnabled(enabled: Boolean) {
        // A second toggle is ignored while a previous toggle is still in flight, until the
        // launched sync below clears isUpdating.
        if (pushNotificationSettings.isUpdating) {
            return
        }
        sessionStore.savePushNotificationsEnabled(enabled)
        sessionStore.clearUploadedFcmToken()
        pushNotificationSettings = pushNotificationSettings.copy(
            pushNotification = enabled,
            isUpdating = true,
            errorMessage = null
        )
        FirebaseMessaging.getInstance().isAutoInitEnabled = enabled
        if (!enabled) {
            // Turning push off also removes notifications already on screen, not just future ones.
            NotificationManagerCompat.from(getApplication<Application>()).cancelAll()
        }
        viewModelScope.launch {
            registerCurrentAppDeviceIfPossible(force = true)
            // isUpdating is cleared only after the locked sync has returned.
            pushNotificationSettings = pushNotificationSettings.copy(isUpdating = false)
        }
    }

    fun refreshPushNotificationSettings() {
        // Rereads state from the store and the system but keeps isUpdating and errorMessage as
        // they are.
        pushNotificationSettings = pushNotificationSettings.copy(
            cardReader = sessionStore.cardTapNotificationsEnabled(),
            pushNotification = sessionStore.pushNotificationsEnabled(),
            systemNotification = NotificationManagerCompat.from(getApplication<Application>()).areNotificationsEnabled()
        )
        viewModelScope.launch {
            // A false result leaves any earlier errorMessage in place.
            if (registerCurrentAppDeviceIfPossible(force = false)) {
                pushNotificationSettings = pushNotificationSettings.copy(errorMessage = null)
            }
        }
    }

    // Suspends until the Play Services task completes.
    private suspend fun <T> Task<T>.awaitPushTask(): T = suspendCancellableCoroutine { continuation ->
        addOnCompleteListener(OnCompleteListener { task ->
            if (task.isSuccessful) {
                continuation.resume(task.result)
            } else {
                // A failed task with no exception still resumes with an error rather than hanging.
                continuation.resumeWithException(task.exception ?: IllegalStateException("Push task failed"))
            }
        })
    }

    /**
     * Toggle syncs pass force = true and refreshes pass false; both wait on the same mutex.
     */
    private suspend fun registerCurrentAppDeviceIfPossible(force: Boolean): Boolean =
        pushDeviceSyncMutex.withLock {
            syncCurrentAppDevice(force)
        }
}
