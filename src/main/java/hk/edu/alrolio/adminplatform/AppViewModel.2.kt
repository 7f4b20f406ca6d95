package hk.edu.alrolio.adminplatform

import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import hk.edu.alrolio.adminplatform.data.SessionStore
import hk.edu.alrolio.adminplatform.data.StoredParentSession
import hk.edu.alrolio.adminplatform.data.TtcRepository
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val appVersion: String by lazy {
        val context = getApplication<Application>()
        val packageManager = context.packageManager
        val packageName = context.packageName
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, 0)
            }.versionName.orEmpty()
        }.getOrDefault("").ifBlank { "1.0" }
    }
    private val deviceId: String by lazy {
        val context = getApplication<Application>()
        // A null ANDROID_ID becomes an empty string.
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
    }
    internal val repository = TtcRepository()
    internal val sessionStore = SessionStore(application)

    internal var parentAccessToken: String? = null
    private var studentAccessToken: String? = null
    private var teacherAccessToken: String? = null

    private var bootstrapComplete = false
    private var pendingCardTap: Pair<String, String>? = null

    private val schoolCalendarUiStateHolder = mutableStateOf(SchoolCalendarUiState())
    var schoolCalendarUiState: SchoolCalendarUiState
        get() = schoolCalendarUiStateHolder.value
        private set(value) { schoolCalendarUiStateHolder.value = value }

    private val teacherSOSUiStateHolder = mutableStateOf(TeacherSOSUiState())
    var teacherSOSUiState: TeacherSOSUiState
        get() = teacherSOSUiStateHolder.value
        private set(value) { teacherSOSUiStateHolder.value = value }

    private val assignmentBoardUiStateHolder = mutableStateOf(AssignmentBoardUiState())
    var assignmentBoardUiState: AssignmentBoardUiState
        get() = assignmentBoardUiStateHolder.value
        private set(value) { assignmentBoardUiStateHolder.value = value }

    // Identity/date pairs whose card tap request is still in flight.
    private val cardTapRequests = mutableSetOf<Pair<String, String?>>()

    private suspend fun bootstrap() {
        // Stored tokens are tried in order: teacher, then parent, then student.
        sessionStore.clearBrowserGoogleAuth()
        val teacherToken = sessionStore.teacherToken().trim()
        if (teacherToken.isNotEmpty()) {
            teacherAccessToken = teacherToken
            setSelectedRole(UserRole.TEACHER)
            val ok = loadTeacherMe()
            if (ok) {
                registerCurrentAppDeviceIfPossible(force = true)
                loadTeacherRecordsInternal(true)
                return
            }
            // A teacher token whose profile fails to load is dropped, and startup falls through to
            // the parent and student tokens.
            clearTeacherSession()
        }

        val parentToken = sessionStore.parentToken().trim()
        // A lone stored parent token becomes a session with an empty student number.
        if (parentSessions.isEmpty() && parentToken.isNotEmpty()) {
            parentSessions = listOf(StoredParentSession(studentNumber = "", token = parentToken))
        }
        val parentSession = preferredParentSession()
        if (parentSession != null) {
            parentAccessToken = parentSession.token
            setSelectedRole(UserRole.PARENT)
            registerCurrentAppDeviceIfPossible(force = true)
            loadStudentData(showLoading = true)
            return
        }

        val studentToken = sessionStore.studentToken().trim()
        if (studentToken.isNotEmpty()) {
            studentAccessToken = studentToken
            setSelectedRole(UserRole.STUDENT)
            registerCurrentAppDeviceIfPossible(force = true)
            loadStudentData(showLoading = true)
            return
        }

        setFlow(AppFlow.ROLE_SELECTION)
    }

    fun chooseParentRole() {
        setSelectedRole(UserRole.PARENT)
        val session = preferredParentSession()
        if (session == null) {
            setFlow(AppFlow.PARENT_LOGIN)
        } else {
            viewModelScope.launch {
                activateParentSession(session)
            }
        }
    }

    fun refreshCardTaps(date: String? = null) {
        val identity = cardTapIdentity
        if (identity.isBlank()) return
        val key = identity to date
        // Set add returns false while the same identity and date request is already running, so
        // duplicate taps or refreshes start no second call.
        if (!cardTapRequests.add(key)) return
        if (date != null) setCardTapHistoryError(false)
        viewModelScope.launch {
            try {
                val data = repository.cardTaps(identity, date)
                // Ignore results for an identity that is no longer active.
                if (cardTapIdentity != identity) return@launch
                if (date == null) {
                    setCardTapFeed(data)
                    setCardTapFeedIdentity(identity)
                    // A feed refresh also fills the open history view when that view shows the
                    // same date as the feed, which clears any earlier history error.
                    if (cardTapHistoryDate == data.date) {
                        setCardTapHistory(data)
                        setCardTapHistoryError(false)
                    }
                } else if (cardTapHistoryDate == date) {
                    setCardTapHistory(data)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The error flag is set only while the same identity and date are still on screen.
                if (date != null && cardTapHistoryDate == date && cardTapIdentity == identity) {
                    setCardTapHistoryError(true)
                }
            } finally {
                // The key is always released, on success, failure or cancellation, so a later
                // refresh can run.
                cardTapRequests -= key
            }
        }
    }

    fun showCardTapHistory(date: String?) {
        cardTapHistoryDate = date
        // Old history is cleared before the new date loads; a null date just closes the view.
        setCardTapHistory(null)
        if (date != null) refreshCardTaps(date)
    }

    fun openCardTapFromNotification(studentNumber: String, date: String) {
        // Defer until startup has restored the sessions.
        if (!bootstrapComplete) {
            // Only the latest notification is kept; an earlier pending one is replaced.
            pendingCardTap = studentNumber to date
            return
        }
        // With no matching parent session, the current session stays active and the date still
        // opens.
        val session = parentSessions.firstOrNull { it.studentNumber == studentNumber }
        viewModelScope.launch {
            if (session != null) {
                activateParentSession(session)
            }
            showCardTapHistory(date)
        }
    }

    fun setCardTapNotificationsEnabled(enabled: Boolean) {
        // Toggles are ignored while a previous change is still registering.
        if (pushNotificationSettings.cardTapsUpdating) return
        // The choice is stored locally first, so it survives when registration fails.
        sessionStore.saveCardTapNotificationsEnabled(enabled)
        sessionStore.clearUploadedFcmToken()
        pushNotificationSettings = pushNotificationSettings.copy(
            cardTapsEnabled = enabled,
            cardTapsUpdating = true,
            cardTapsMessage = null,
        )
        viewModelScope.launch {
            val connected = registerCurrentAppDeviceIfPossible(force = true)
            pushNotificationSettings = pushNotificationSettings.copy(
                cardTapsUpdating = false,
                cardTapsMessage = if (connected) {
                    null
                } else if (language == Language.EN) {
                    "Saved on this device. Reconnect to update card tap notifications."
                } else {
                    "已在此裝置儲存，重新連線後會更新拍卡通知設定。"
                },
            )
        }
    }
}
