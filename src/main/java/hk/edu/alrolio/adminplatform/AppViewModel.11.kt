package hk.edu.alrolio.adminplatform

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import hk.edu.alrolio.adminplatform.data.SessionStore
import hk.edu.alrolio.adminplatform.data.StoredBrowserGoogleAuth
import hk.edu.alrolio.adminplatform.data.TtcRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val sessionStore = SessionStore(application)
    private val repository = TtcRepository(sessionStore)

    private var pendingBrowserGoogleAuth: PendingBrowserGoogleAuth? = null
    private var browserGoogleAuthPollJob: Job? = null
    private var studentAccessToken: String? = null
    private var teacherAccessToken: String? = null

    suspend fun startBrowserGoogleSignIn(role: UserRole): String? {
        // Other roles get `null` and leave every login state untouched.
        if (role != UserRole.STUDENT && role != UserRole.TEACHER) return null
        // Starting again discards any earlier attempt and stops its poll loop, so only the newest
        // attempt is ever polled.
        clearPendingBrowserGoogleAuth()
        updateGoogleLoginState(
            role = role,
            isLoading = true,
            isBrowserAuthActive = false,
            errorMessage = null,
            helperMessage = if (language == Language.ZH) "正在準備安全瀏覽器登入…" else "Preparing secure browser sign-in…",
        )
        return try {
            val response = repository.startBrowserGoogleAuth(
                role = if (role == UserRole.TEACHER) "teacher" else "student",
                locale = language.apiLocale,
                appVersion = getAppVersion(),
            )
            val attemptId = response.attemptId.orEmpty().trim()
            val pollToken = response.pollToken.orEmpty().trim()
            val authorizationUrl = response.authorizationUrl.orEmpty().trim()
            // All three values are required. The server's own message is preferred as the error
            // text when it sends one.
            if (attemptId.isEmpty() || pollToken.isEmpty() || authorizationUrl.isEmpty()) {
                throw IllegalStateException(response.message ?: "Browser sign-in response is incomplete.")
            }
            // `expiresIn` is in seconds and defaults to 600. For example, 600 × 1000 = 600000 ms,
            // which is ten minutes from now.
            val expiresAtMillis = System.currentTimeMillis() + ((response.expiresIn ?: 600L) * 1000L)
            val pending = PendingBrowserGoogleAuth(
                role = role,
                attemptId = attemptId,
                pollToken = pollToken,
                expiresAtMillis = expiresAtMillis,
            )
            // The attempt is held in memory before it is persisted. If saving fails, the catch
            // clears both copies, so nothing half-stored survives.
            pendingBrowserGoogleAuth = pending
            val persisted = sessionStore.saveBrowserGoogleAuth(
                StoredBrowserGoogleAuth(
                    role = if (role == UserRole.TEACHER) "teacher" else "student",
                    attemptId = pending.attemptId,
                    pollToken = pending.pollToken,
                    expiresAtMillis = pending.expiresAtMillis,
                ),
            )
            // When saving fails, no URL is returned, so the browser is never opened for an attempt
            // that could not be resumed after a restart.
            if (!persisted) throw IllegalStateException("Unable to save the browser sign-in attempt securely.")
            updateGoogleLoginState(
                role = role,
                isLoading = false,
                isBrowserAuthActive = true,
                errorMessage = null,
                helperMessage = if (language == Language.ZH) {
                    "請在瀏覽器選擇學校 Google 帳戶，完成後返回 TTCApp。"
                } else {
                    "Choose your school Google account in the browser, then return to TTCApp."
                },
            )
            startBrowserGoogleAuthPolling(immediate = false)
            authorizationUrl
        } catch (throwable: Throwable) {
            clearPendingBrowserGoogleAuth()
            updateGoogleLoginState(
                role = role,
                isLoading = false,
                isBrowserAuthActive = false,
                errorMessage = throwable.toUserMessage(),
                helperMessage = null,
            )
            null
        }
    }

    fun resumeBrowserGoogleSignIn() {
        if (pendingBrowserGoogleAuth != null) startBrowserGoogleAuthPolling(immediate = true)
    }

    fun cancelBrowserGoogleSignIn(role: UserRole) {
        clearPendingBrowserGoogleAuth()
        updateGoogleLoginState(
            role = role,
            isLoading = false,
            isBrowserAuthActive = false,
            errorMessage = null,
            helperMessage = null,
        )
    }

    private fun startBrowserGoogleAuthPolling(immediate: Boolean) {
        // Only one poll loop may run. Resuming while a loop is active keeps the existing loop
        // instead of starting a second one that would poll the same attempt.
        if (browserGoogleAuthPollJob?.isActive == true) return
        browserGoogleAuthPollJob = viewModelScope.launch {
            // A fresh attempt waits one interval before its first poll, while the user is still in
            // the browser. Resume and restore poll at once.
            if (!immediate) delay(BROWSER_GOOGLE_POLL_INTERVAL_MS)
            while (pendingBrowserGoogleAuth != null) {
                // The field is read again because clearing it elsewhere can null it between the
                // loop check and this line.
                val pending = pendingBrowserGoogleAuth ?: break
                if (System.currentTimeMillis() >= pending.expiresAtMillis) {
                    clearPendingBrowserGoogleAuth()
                    updateGoogleLoginState(
                        role = pending.role,
                        isLoading = false,
                        isBrowserAuthActive = false,
                        errorMessage = if (language == Language.ZH) "瀏覽器登入已逾時，請再試一次。" else "Browser sign-in timed out. Please try again.",
                        helperMessage = null,
                    )
                    break
                }

                // Only `PENDING` keeps the attempt alive. Both `SUCCESS` and `FAILED` drop the
                // attempt and its stored copy.
                when (completeBrowserGoogleSignIn(pending)) {
                    BrowserGoogleCompletionResult.SUCCESS -> {
                        clearPendingBrowserGoogleAuth()
                        break
                    }
                    BrowserGoogleCompletionResult.PENDING -> delay(BROWSER_GOOGLE_POLL_INTERVAL_MS)
                    BrowserGoogleCompletionResult.FAILED -> {
                        clearPendingBrowserGoogleAuth()
                        break
                    }
                }
            }
        }
    }

    private fun updateGoogleLoginState(
        role: UserRole,
        isLoading: Boolean,
        isBrowserAuthActive: Boolean,
        errorMessage: String?,
        helperMessage: String?,
    ) {
        // Any role other than `TEACHER` updates the student login state.
        if (role == UserRole.TEACHER) {
            teacherLoginUiState = teacherLoginUiState.copy(
                isLoading = isLoading,
                isBrowserAuthActive = isBrowserAuthActive,
                errorMessage = errorMessage,
                helperMessage = helperMessage,
            )
        } else {
            studentLoginUiState = studentLoginUiState.copy(
                isLoading = isLoading,
                isBrowserAuthActive = isBrowserAuthActive,
                errorMessage = errorMessage,
                helperMessage = helperMessage,
            )
        }
    }

    private fun clearPendingBrowserGoogleAuth() {
        // When this runs from inside the poll loop, it cancels that loop's own job. The `break`
        // that follows ends the loop before its next suspension point.
        browserGoogleAuthPollJob?.cancel()
        browserGoogleAuthPollJob = null
        pendingBrowserGoogleAuth = null
        sessionStore.clearBrowserGoogleAuth()
    }

    private fun restorePendingBrowserGoogleAuth(): Boolean {
        val stored = sessionStore.browserGoogleAuth() ?: return false
        // An expired stored attempt is deleted rather than restored.
        if (stored.expiresAtMillis <= System.currentTimeMillis()) {
            sessionStore.clearBrowserGoogleAuth()
            return false
        }
        val restoredRole = when (stored.role) {
            "teacher" -> UserRole.TEACHER
            "student" -> UserRole.STUDENT
            else -> {
                // An unknown stored role cannot be mapped to a login screen, so the record is
                // dropped.
                sessionStore.clearBrowserGoogleAuth()
                return false
            }
        }
        pendingBrowserGoogleAuth = PendingBrowserGoogleAuth(
            role = restoredRole,
            attemptId = stored.attemptId,
            pollToken = stored.pollToken,
            expiresAtMillis = stored.expiresAtMillis,
        )
        // The matching login screen is shown, so the restored progress appears where the user
        // started.
        selectedRole = restoredRole
        flow = if (restoredRole == UserRole.TEACHER) AppFlow.TEACHER_LOGIN else AppFlow.STUDENT_LOGIN
        updateGoogleLoginState(
            role = restoredRole,
            isLoading = false,
            isBrowserAuthActive = true,
            errorMessage = null,
            helperMessage = if (language == Language.ZH) "正在恢復瀏覽器登入，請稍候…" else "Restoring browser sign-in…",
        )
        startBrowserGoogleAuthPolling(immediate = true)
        return true
    }

    suspend fun signInStudentWithGoogleIdToken(idToken: String) {
        studentLoginUiState = studentLoginUiState.copy(
            isLoading = true,
            isBrowserAuthActive = false,
            errorMessage = null,
            helperMessage = null,
        )
        try {
            val response = repository.studentAuthGoogle(
                googleIdToken = idToken,
                locale = language.apiLocale,
                appVersion = getAppVersion(),
            )
            // A blank or whitespace-only token is treated as missing. The server's message, when
            // present, is shown instead.
            val accessToken = response.accessToken?.trim().orEmpty()
            if (accessToken.isNotEmpty()) {
                studentAccessToken = accessToken
                // The token is kept in memory and stored before device registration and data
                // loading run.
                sessionStore.saveStudentToken(accessToken)
                selectedRole = UserRole.STUDENT
                registerCurrentAppDeviceIfPossible(force = true)
                loadStudentData(showLoading = true)
            } else {
                studentLoginUiState = studentLoginUiState.copy(errorMessage = response.message ?: "Missing access token.")
            }
        } catch (throwable: Throwable) {
            studentLoginUiState = studentLoginUiState.copy(errorMessage = throwable.toUserMessage())
        } finally {
            // `finally` always clears the loading flag, after success, error or cancellation.
            studentLoginUiState = studentLoginUiState.copy(isLoading = false)
        }
    }

    suspend fun signInTeacherWithGoogleIdToken(idToken: String) {
        teacherLoginUiState = teacherLoginUiState.copy(
            isLoading = true,
            isBrowserAuthActive = false,
            errorMessage = null,
            helperMessage = null,
        )
        try {
            val response = repository.teacherAuthGoogle(
                googleIdToken = idToken,
                locale = language.apiLocale,
                appVersion = getAppVersion(),
            )
            val accessToken = response.accessToken?.trim().orEmpty()
            if (accessToken.isNotEmpty()) {
                teacherAccessToken = accessToken
                sessionStore.saveTeacherToken(accessToken)
                // The teacher session and permissions come from this same response and are set
                // before records load.
                teacherSessionUiState = teacherSessionUiState.copy(
                    session = response.teacher,
                    permissionSnapshot = response.permissions,
                )
                selectedRole = UserRole.TEACHER
                registerCurrentAppDeviceIfPossible(force = true)
                loadTeacherRecordsInternal(showLoading = true)
            } else {
                teacherLoginUiState = teacherLoginUiState.copy(errorMessage = response.message ?: "Missing access token.")
            }
        } catch (throwable: Throwable) {
            teacherLoginUiState = teacherLoginUiState.copy(errorMessage = throwable.toUserMessage())
        } finally {
            teacherLoginUiState = teacherLoginUiState.copy(isLoading = false)
        }
    }

    /**
     * Changing the query does not refresh the records, unlike the status and mine-only filters
     * below.
     */
    fun updateTeacherRecordsQuery(value: String) {
        teacherRecordsUiState = teacherRecordsUiState.copy(query = value)
    }

    fun updateTeacherRecordsStatus(value: String) {
        teacherRecordsUiState = teacherRecordsUiState.copy(status = value)
        refreshTeacherRecords()
    }

    fun updateTeacherRecordsMineOnly(value: Boolean) {
        teacherRecordsUiState = teacherRecordsUiState.copy(mineOnly = value)
        refreshTeacherRecords()
    }
}
