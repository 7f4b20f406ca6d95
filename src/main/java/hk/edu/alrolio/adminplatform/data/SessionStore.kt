/*
 * Keeps login tokens, the parent's list of child sessions, language, push settings, record-sync
 * markers and a pending browser Google sign-in attempt in one encrypted SharedPreferences file.
 * The file is opened once per SessionStore. If opening fails with a security or IO error, the
 * file, its keyset file and the master key are deleted and opening is tried once more, so earlier
 * data is lost. Getters return an empty string, a fixed default or 0 when a key is missing. Most
 * writes use apply, which is asynchronous, while the two notification toggles and the browser-auth
 * writes use commit.
 */
package hk.edu.alrolio.adminplatform.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import hk.edu.alrolio.adminplatform.Language
import java.io.IOException
import java.security.GeneralSecurityException
import org.json.JSONArray
import org.json.JSONObject

class SessionStore(context: Context) {
    /**
     * The application context is used so the store never holds on to an Activity. This constructor
     * throws if the second open attempt after a reset also fails.
     */
    private val prefs: SharedPreferences = createEncryptedPrefsWithRecovery(context.applicationContext)

    /**
     * A missing key yields an empty string, never null.
     */
    fun parentToken(): String = prefs.getString(KEY_PARENT_TOKEN, "").orEmpty()
    fun studentToken(): String = prefs.getString(KEY_STUDENT_TOKEN, "").orEmpty()
    fun teacherToken(): String = prefs.getString(KEY_TEACHER_TOKEN, "").orEmpty()

    fun saveParentToken(token: String) {
        prefs.edit().putString(KEY_PARENT_TOKEN, token).apply()
    }

    fun saveStudentToken(token: String) {
        prefs.edit().putString(KEY_STUDENT_TOKEN, token).apply()
    }

    fun saveTeacherToken(token: String) {
        prefs.edit().putString(KEY_TEACHER_TOKEN, token).apply()
    }

    fun clearParentToken() {
        prefs.edit().remove(KEY_PARENT_TOKEN).apply()
    }

    /**
     * The sessions are stored as a JSON array string. Entries that are not objects, or whose
     * trimmed token is blank, are skipped. Any parse error gives an empty list instead of
     * throwing. For example, [{"token":" "},{"token":"abc"}] yields one session with token "abc"
     * and an empty student number.
     */
    fun parentSessions(): List<StoredParentSession> {
        val raw = prefs.getString(KEY_PARENT_TOKENS, "").orEmpty()
        if (raw.isBlank()) return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    val token = obj.optString("token").trim()
                    if (token.isBlank()) continue
                    add(
                        StoredParentSession(
                            studentNumber = obj.optString("student_number").trim(),
                            token = token,
                            displayName = obj.optString("display_name").trim(),
                        )
                    )
                }
            }
        }.getOrElse { emptyList() }
    }

    /**
     * Replaces the whole stored list. Values are written untrimmed, and parentSessions trims them
     * on read.
     */
    fun saveParentSessions(sessions: List<StoredParentSession>) {
        val arr = JSONArray()
        sessions.forEach { session ->
            arr.put(
                JSONObject()
                    .put("student_number", session.studentNumber)
                    .put("token", session.token)
                    .put("display_name", session.displayName)
            )
        }
        // The list write and the removal of the single parent token happen in one edit, so they
        // are applied together.
        prefs.edit()
            .putString(KEY_PARENT_TOKENS, arr.toString())
            .remove(KEY_PARENT_TOKEN)
            .apply()
    }

    fun activeParentStudentNumber(): String = prefs.getString(KEY_ACTIVE_PARENT_STUDENT, "").orEmpty()

    fun saveActiveParentStudentNumber(value: String) {
        prefs.edit().putString(KEY_ACTIVE_PARENT_STUDENT, value).apply()
    }

    fun clearActiveParentStudentNumber() {
        prefs.edit().remove(KEY_ACTIVE_PARENT_STUDENT).apply()
    }

    fun clearStudentToken() {
        prefs.edit().remove(KEY_STUDENT_TOKEN).apply()
    }

    fun clearTeacherToken() {
        prefs.edit().remove(KEY_TEACHER_TOKEN).apply()
    }

    /**
     * Passes null when the key is missing, so Language.fromRaw picks the default.
     */
    fun language(): Language = Language.fromRaw(prefs.getString(KEY_LANGUAGE, null))

    fun saveLanguage(language: Language) {
        prefs.edit().putString(KEY_LANGUAGE, language.raw).apply()
    }

    fun fcmDeviceToken(): String = prefs.getString(KEY_FCM_DEVICE_TOKEN, "").orEmpty()

    fun saveFcmDeviceToken(token: String) {
        prefs.edit().putString(KEY_FCM_DEVICE_TOKEN, token).apply()
    }

    fun uploadedFcmToken(): String = prefs.getString(KEY_FCM_UPLOADED_TOKEN, "").orEmpty()

    fun saveUploadedFcmToken(token: String) {
        prefs.edit().putString(KEY_FCM_UPLOADED_TOKEN, token).apply()
    }

    fun clearUploadedFcmToken() {
        prefs.edit().remove(KEY_FCM_UPLOADED_TOKEN).apply()
    }

    /**
     * Defaults to true if the key was never saved. The save method commits synchronously and
     * returns whether the write succeeded.
     */
    fun cardTapNotificationsEnabled(): Boolean = prefs.getBoolean("card_tap_notifications_enabled", true)

    fun saveCardTapNotificationsEnabled(enabled: Boolean): Boolean {
        return prefs.edit().putBoolean("card_tap_notifications_enabled", enabled).commit()
    }

    fun pushNotificationsEnabled(): Boolean = prefs.getBoolean(KEY_PUSH_ENABLED, true)

    fun savePushNotificationsEnabled(enabled: Boolean): Boolean {
        return prefs.edit().putBoolean(KEY_PUSH_ENABLED, enabled).commit()
    }

    /**
     * Stays false until markNotificationPermissionRequested is called. There is no method here
     * that resets it.
     */
    fun notificationPermissionRequested(): Boolean =
        prefs.getBoolean(KEY_PUSH_PERMISSION_REQUESTED, false)

    fun markNotificationPermissionRequested() {
        prefs.edit().putBoolean(KEY_PUSH_PERMISSION_REQUESTED, true).apply()
    }

    fun recordChangesEtag(): String = prefs.getString(KEY_RECORD_CHANGES_ETAG, "").orEmpty()

    fun saveRecordChangesEtag(etag: String) {
        prefs.edit().putString(KEY_RECORD_CHANGES_ETAG, etag).apply()
    }

    fun clearRecordChangesEtag() {
        prefs.edit().remove(KEY_RECORD_CHANGES_ETAG).apply()
    }

    /**
     * Returns 0 if the key was never saved. The save method clamps negative values, so -5 is
     * stored as 0.
     */
    fun lastSeenRecordId(): Long = prefs.getLong(KEY_LAST_SEEN_RECORD_ID, 0L)

    fun saveLastSeenRecordId(value: Long) {
        prefs.edit().putLong(KEY_LAST_SEEN_RECORD_ID, value.coerceAtLeast(0)).apply()
    }

    /**
     * Defaults to "current", the same value both clear methods restore.
     */
    fun selectedTermKey(): String = prefs.getString(KEY_SELECTED_TERM_KEY, "current") ?: "current"

    fun saveSelectedTermKey(value: String) {
        prefs.edit().putString(KEY_SELECTED_TERM_KEY, value).apply()
    }

    /**
     * Returns null unless all four fields are usable: the role must be exactly "student" or
     * "teacher", the ids must be non-blank and the expiry must be positive. The expiry is not
     * compared with the current time here.
     */
    fun browserGoogleAuth(): StoredBrowserGoogleAuth? {
        val role = prefs.getString(KEY_BROWSER_AUTH_ROLE, "").orEmpty()
        val attemptId = prefs.getString(KEY_BROWSER_AUTH_ATTEMPT_ID, "").orEmpty()
        val pollToken = prefs.getString(KEY_BROWSER_AUTH_POLL_TOKEN, "").orEmpty()
        val expiresAt = prefs.getLong(KEY_BROWSER_AUTH_EXPIRES_AT, 0L)
        if (role !in setOf("student", "teacher") || attemptId.isBlank() || pollToken.isBlank() || expiresAt <= 0L) {
            return null
        }
        return StoredBrowserGoogleAuth(
            role = role,
            attemptId = attemptId,
            pollToken = pollToken,
            expiresAtMillis = expiresAt,
        )
    }

    /**
     * All four fields go into one edit that is committed synchronously. The method returns false
     * if the write fails.
     */
    fun saveBrowserGoogleAuth(value: StoredBrowserGoogleAuth): Boolean {
        return prefs.edit()
            .putString(KEY_BROWSER_AUTH_ROLE, value.role)
            .putString(KEY_BROWSER_AUTH_ATTEMPT_ID, value.attemptId)
            .putString(KEY_BROWSER_AUTH_POLL_TOKEN, value.pollToken)
            .putLong(KEY_BROWSER_AUTH_EXPIRES_AT, value.expiresAtMillis)
            .commit()
    }

    /**
     * Removes the same four keys in one synchronous commit. The result is not returned.
     */
    fun clearBrowserGoogleAuth() {
        prefs.edit()
            .remove(KEY_BROWSER_AUTH_ROLE)
            .remove(KEY_BROWSER_AUTH_ATTEMPT_ID)
            .remove(KEY_BROWSER_AUTH_POLL_TOKEN)
            .remove(KEY_BROWSER_AUTH_EXPIRES_AT)
            .commit()
    }

    /**
     * Runs as several separate edits, so a crash midway can leave some keys reset and others not.
     * The teacher token, student token and device FCM token are kept.
     */
    fun clearParentSessionState() {
        clearParentToken()
        prefs.edit()
            .remove(KEY_PARENT_TOKENS)
            .remove(KEY_ACTIVE_PARENT_STUDENT)
            .apply()
        clearUploadedFcmToken()
        clearRecordChangesEtag()
        saveLastSeenRecordId(0L)
        saveSelectedTermKey("current")
    }

    /**
     * Resets the same sync markers as the parent version but touches no parent keys.
     */
    fun clearStudentSessionState() {
        clearStudentToken()
        clearUploadedFcmToken()
        clearRecordChangesEtag()
        saveLastSeenRecordId(0L)
        saveSelectedTermKey("current")
    }

    companion object {
        private const val TAG = "SessionStore"
        private const val PREF_NAME = "ttcapp_secure_session"
        /**
         * This is the preferences file in which androidx security crypto keeps its keysets. It is
         * deleted during recovery so that a fresh keyset is created.
         */
        private const val LEGACY_KEYSET_PREF_NAME = "__androidx_security_crypto_encrypted_prefs_keyset__"
        private const val KEY_PARENT_TOKEN = "parent_access_token"
        private const val KEY_STUDENT_TOKEN = "student_access_token"
        private const val KEY_TEACHER_TOKEN = "teacher_access_token"
        private const val KEY_LANGUAGE = "language"
        private const val KEY_FCM_DEVICE_TOKEN = "fcm_device_token"
        private const val KEY_FCM_UPLOADED_TOKEN = "fcm_uploaded_token"
        private const val KEY_PUSH_ENABLED = "push_notifications_enabled"
        private const val KEY_PUSH_PERMISSION_REQUESTED = "push_notification_permission_requested"
        private const val KEY_RECORD_CHANGES_ETAG = "record_changes_etag"
        private const val KEY_LAST_SEEN_RECORD_ID = "last_seen_record_id"
        private const val KEY_SELECTED_TERM_KEY = "selected_term_key"
        /**
         * Holds the JSON array read by parentSessions.
         */
        private const val KEY_PARENT_TOKENS = "parent_access_tokens_v2"
        private const val KEY_ACTIVE_PARENT_STUDENT = "active_parent_student_number"
        private const val KEY_BROWSER_AUTH_ROLE = "browser_google_auth_role"
        private const val KEY_BROWSER_AUTH_ATTEMPT_ID = "browser_google_auth_attempt_id"
        private const val KEY_BROWSER_AUTH_POLL_TOKEN = "browser_google_auth_poll_token"
        private const val KEY_BROWSER_AUTH_EXPIRES_AT = "browser_google_auth_expires_at"

        /**
         * Only errors that isRecoverableCryptoError accepts lead to the wipe and retry. Any other
         * exception, or a second failure, is rethrown to the caller.
         */
        private fun createEncryptedPrefsWithRecovery(context: Context): SharedPreferences {
            return try {
                createEncryptedPrefs(context)
            } catch (error: Exception) {
                if (!isRecoverableCryptoError(error)) throw error
                Log.w(TAG, "Encrypted prefs init failed, resetting secure store", error)
                wipeCorruptedEncryptedState(context)
                try {
                    createEncryptedPrefs(context)
                } catch (retryError: Exception) {
                    Log.e(TAG, "Encrypted prefs re-init failed after reset", retryError)
                    throw retryError
                }
            }
        }

        private fun createEncryptedPrefs(context: Context): SharedPreferences {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

            return EncryptedSharedPreferences.create(
                context,
                PREF_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        }

        /**
         * Checks the error and its direct cause only, not deeper causes.
         */
        private fun isRecoverableCryptoError(error: Throwable): Boolean {
            return error is GeneralSecurityException ||
                error is IOException ||
                error.cause is GeneralSecurityException ||
                error.cause is IOException
        }

        /**
         * Each deletion is wrapped separately, so one failure does not stop the others. Removing
         * the default master key alias makes createEncryptedPrefs generate a new key.
         */
        private fun wipeCorruptedEncryptedState(context: Context) {
            runCatching { context.deleteSharedPreferences(PREF_NAME) }
            runCatching { context.deleteSharedPreferences(LEGACY_KEYSET_PREF_NAME) }
            runCatching {
                val keyStore = java.security.KeyStore.getInstance("AndroidKeyStore")
                keyStore.load(null)
                if (keyStore.containsAlias(MasterKey.DEFAULT_MASTER_KEY_ALIAS)) {
                    keyStore.deleteEntry(MasterKey.DEFAULT_MASTER_KEY_ALIAS)
                }
            }
        }
    }
}
