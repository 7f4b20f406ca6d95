package hk.edu.alrolio.adminplatform

import android.app.Application
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.AndroidViewModel
import com.google.firebase.messaging.FirebaseMessaging
import hk.edu.alrolio.adminplatform.data.SessionStore
import hk.edu.alrolio.adminplatform.data.TtcRepository
import hk.edu.alrolio.adminplatform.data.network.ApiException
import java.util.concurrent.CancellationException

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = TtcRepository(application)
    private val sessionStore = SessionStore(application)
    private suspend fun syncCurrentAppDevice(force: Boolean): Boolean {
        var token = sessionStore.fcmDeviceToken().trim()
        var canCollectPushToken = sessionStore.pushNotificationsEnabled() &&
            NotificationManagerCompat.from(getApplication()).areNotificationsEnabled()
        if (token.isEmpty() && canCollectPushToken) {
            runCatching {
                token = awaitPushTask(FirebaseMessaging.getInstance().token)
                sessionStore.saveFcmDeviceToken(token)
            }.onFailure { error ->
                if (error is CancellationException || error !is Exception) {
                    throw error
                }
                return false
            }
        }
        val uploadedFingerprint = sessionStore.uploadedFcmToken().trim()
        val sessionTargets = buildList {
            parentSessions.forEach { session ->
                add("parent:${session.studentNumber}" to session.token)
            }
            sessionStore.teacherToken().trim().takeIf { it.isNotEmpty() }?.let { token ->
                add("teacher" to token)
            }
            sessionStore.studentToken().trim().takeIf { it.isNotEmpty() }?.let { token ->
                add("student" to token)
            }
        }.ifEmpty {
            // The current access token is used only when no stored session exists.
            if (currentAppAccessToken.isBlank()) emptyList() else listOf("current" to currentAppAccessToken)
        }
        // Sorting by label keeps the fingerprint stable whatever the session order, e.g.
        // "parent:7,teacher".
        val targetFingerprint = sessionTargets.sortedBy { it.first }
            .joinToString(",") { it.first }
        val notificationFingerprint = "$targetFingerprint:$token"
        // Settings may have changed while the push token was being fetched.
        canCollectPushToken = sessionStore.pushNotificationsEnabled() &&
            NotificationManagerCompat.from(getApplication()).areNotificationsEnabled()
        val pushModeFingerprint = if (canCollectPushToken) "on" else "off"
        val targetVisibilityFingerprint = "$pushModeFingerprint:${sessionStore.cardTapNotificationsEnabled()}$notificationFingerprint"
        // An unchanged fingerprint means the server already has this push mode, card-tap setting,
        // target set and token, so nothing is sent unless forced.
        if (!force && uploadedFingerprint == targetVisibilityFingerprint) {
            return true
        }
        var hadError = false
        var registeredAnyTarget = false
        // Without a push token there is nothing to register or unregister.
        val registrationTargets = if (token.isEmpty()) emptyList() else sessionTargets
        registrationTargets.forEach { (_, authToken) ->
            if (canCollectPushToken) {
                runCatching {
                    repository.registerAppDevice(
                        authToken,
                        token,
                        appVersion,
                        language.apiLocale,
                        deviceId,
                        sessionStore.cardTapNotificationsEnabled(),
                    )
                    registeredAnyTarget = true
                }.onFailure { error ->
                    if (error is CancellationException || error !is Exception) {
                        throw error
                    }
                    // A 401 means the server rejected that session's token, so the target is
                    // skipped and not counted as a failure.
                    if (!(error is ApiException && error.statusCode == 401)) {
                        hadError = true
                    }
                }
            } else {
                runCatching {
                    repository.unregisterAppDevice(authToken, token)
                    registeredAnyTarget = true
                }.onFailure { error ->
                    if (error is CancellationException || error !is Exception) {
                        throw error
                    }
                    if (!(error is ApiException && error.statusCode == 401)) {
                        hadError = true
                    }
                }
            }
        }
        if (!sessionStore.pushNotificationsEnabled()) {
            // With push turned off, auto-init is stopped and the local token deleted, so Firebase
            // does not issue a new one on its own.
            FirebaseMessaging.getInstance().isAutoInitEnabled = false
            runCatching { awaitPushTask(FirebaseMessaging.getInstance().deleteToken()) }
                .onFailure { error ->
                    if (error is CancellationException || error !is Exception) {
                        throw error
                    }
                    hadError = true
                }
        }
        // The fingerprint is saved only after an error-free pass that registered at least one
        // target, or had nothing to register because push is off or there are no sessions.
        // Otherwise it is cleared so the next call does a full sync again.
        if (!hadError && (registeredAnyTarget || !canCollectPushToken || sessionTargets.isEmpty())) {
            sessionStore.saveUploadedFcmToken(targetVisibilityFingerprint)
        } else {
            sessionStore.clearUploadedFcmToken()
        }
        return !hadError
    }

    // 推送只是提醒，不能成为平台真实状态的唯一来源。收到“有新记录”推送时，
    // 实际向后端增量拉取一次。
    internal suspend fun handleIncomingNewRecordPush() {
        if (currentStudentAccessToken.isBlank() || flow != AppFlow.PARENT_STUDENT) return
        syncRecordChanges()
    }

}
