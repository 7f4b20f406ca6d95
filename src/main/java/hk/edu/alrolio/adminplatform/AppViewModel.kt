/*
 * Runs the whole app from one Android view model: it decides which AppFlow screen is shown, holds
 * each screen's Compose state, and sends every server action through TtcRepository. At startup,
 * bootstrap restores a pending browser sign-in first, then the stored teacher, parent or student
 * session, in that order; notification taps that arrive meanwhile are queued and replayed once it
 * finishes. Most loads read the selected role's access token first, and an UNAUTHORIZED
 * ApiException clears that role's session and returns to its login flow. Push device registration
 * runs behind one mutex and compares a stored fingerprint, so an unforced sync is skipped when
 * nothing changed. Push events from PushEventBus are collected for the view model's lifetime and
 * trigger targeted refreshes.
 */
package hk.edu.alrolio.adminplatform

import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import hk.edu.alrolio.adminplatform.data.PushEvent
import hk.edu.alrolio.adminplatform.data.PushEventBus
import hk.edu.alrolio.adminplatform.data.SessionStore
import hk.edu.alrolio.adminplatform.data.StoredBrowserGoogleAuth
import hk.edu.alrolio.adminplatform.data.StoredParentSession
import hk.edu.alrolio.adminplatform.data.TtcRepository
import hk.edu.alrolio.adminplatform.data.model.CardTapFeed
import hk.edu.alrolio.adminplatform.data.model.ConductRecord
import hk.edu.alrolio.adminplatform.data.model.EcaExemptionSubmission
import hk.edu.alrolio.adminplatform.data.model.EcaPaymentSession
import hk.edu.alrolio.adminplatform.data.model.ParentEcaEnrollmentActionResponse
import hk.edu.alrolio.adminplatform.data.model.RecordsResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherMisconductMapRow
import hk.edu.alrolio.adminplatform.data.model.TeacherRecordRow
import hk.edu.alrolio.adminplatform.data.model.TeacherStudentOption
import hk.edu.alrolio.adminplatform.data.model.TeacherSummonCreateRequest
import hk.edu.alrolio.adminplatform.data.model.cardTapToday
import hk.edu.alrolio.adminplatform.data.model.hasNextPage
import hk.edu.alrolio.adminplatform.data.model.idOrEmpty
import hk.edu.alrolio.adminplatform.data.model.isApproved
import hk.edu.alrolio.adminplatform.data.model.recordList
import hk.edu.alrolio.adminplatform.data.network.ApiException
import hk.edu.alrolio.adminplatform.payments.FpsPaymentDeviceSafety
import hk.edu.alrolio.adminplatform.push.PushNotificationSettingsState
import hk.edu.alrolio.adminplatform.push.TTCFirebaseMessagingService
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale
import java.util.UUID
import kotlin.math.min
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Consequence token that stands for a warning rather than a point value. consequenceTokenForPoints
 * turns 0 points into it, consequencePointsFromToken turns it back into 0 in any letter case, and
 * selectTeacherMisconduct uses it for rows with recordAsCount.
 */
const val WarningConsequenceToken = "W"

/**
 * Page size for teacher records requests. The first page and every load-more page both use it, so
 * the server's page numbers line up across calls.
 */
private const val RECORDS_PAGE_SIZE = 20

// A fresh browser sign-in waits this long before its first poll, and between polls.
private const val BROWSER_GOOGLE_POLL_INTERVAL_MS = 2_000L

/**
 * Extends AndroidViewModel to reach the Application context across configuration changes.
 *
 * Holds teacher session and screen state and moves the app between flows. Each load reads the
 * access token first and sends the user to teacher login when it is blank.
 */
class AppViewModel(
    application: Application,
    internal val repository: TtcRepository,
    internal val sessionStore: SessionStore,
) : AndroidViewModel(application) {
    // region properties
    var flow by mutableStateOf(AppFlow.LOADING)
        private set

    /**
     * Starts from the saved language. updateLanguage is the only writer, and it saves each change
     * back to SessionStore.
     */
    var language by mutableStateOf(sessionStore.language())
        private set

    /**
     * Null until a role is chosen or restored. It decides which token getCurrentAppAccessToken and
     * currentStudentAccessToken return, so it must be set before any load that reads a token.
     */
    var selectedRole by mutableStateOf<UserRole?>(null)
        private set

    /**
     * One stored session per linked child. verifyOtp and loadStudentData remove any entry that
     * shares the student number or the token before adding the new one, so neither value appears
     * twice.
     */
    var parentSessions by mutableStateOf(sessionStore.parentSessions())
        private set

    /**
     * Parent login form state. It keeps the student number, contact and OTP channel that resendOtp
     * and refreshOtpChallengeAfterExpiry reuse later.
     */
    var loginUiState by mutableStateOf(LoginUiState())
        private set

    /**
     * OTP screen state: the server challenge id, masked recipient labels, the typed code and the
     * resend countdown.
     */
    var otpUiState by mutableStateOf(OtpUiState())
        private set

    /**
     * The term picker starts from the last saved term key, so a restart reopens the same term.
     */
    var studentUiState by mutableStateOf(StudentUiState(selectedTermKey = sessionStore.selectedTermKey()))
        private set

    var studentLoginUiState by mutableStateOf(StudentLoginUiState())
        private set

    var teacherLoginUiState by mutableStateOf(TeacherLoginUiState())
        private set

    var teacherRecordsUiState by mutableStateOf(TeacherRecordsUiState())
        private set

    var teacherMyClassUiState by mutableStateOf(TeacherMyClassUiState())
        private set

    /**
     * Reuses the student portal's state shape for the teacher's view of one student; it is reset
     * each time a profile is opened.
     */
    var teacherStudentProfileUiState by mutableStateOf(StudentUiState())
        private set

    var teacherCreateUiState by mutableStateOf(TeacherCreateUiState())
        private set

    var teacherApprovalUiState by mutableStateOf(TeacherApprovalUiState())
        private set

    var teacherSummonUiState by mutableStateOf(TeacherSummonUiState())
        private set

    var teacherSessionUiState by mutableStateOf(TeacherSessionUiState())
        private set

    var appNotificationsUiState by mutableStateOf(AppNotificationsUiState())
        private set

    /**
     * Seeded from saved preferences plus the current system permission.
     * refreshPushNotificationSettings and applyPushNotificationsEnabled re-read the permission,
     * because the user can change it outside the app.
     */
    var pushNotificationSettings by mutableStateOf(
        PushNotificationSettingsState(
            cardTapsEnabled = sessionStore.cardTapNotificationsEnabled(),
            enabled = sessionStore.pushNotificationsEnabled(),
            systemAllowed = NotificationManagerCompat.from(application).areNotificationsEnabled(),
        ),
    )
        private set

    /**
     * Today's card tap feed for the active parent or student, replaced by each refreshCardTaps
     * call that has no date.
     */
    var cardTapFeed by mutableStateOf<CardTapFeed?>(null)
        private set

    /**
     * Token the cached feed was fetched for; empty when no feed is held. It lets a reader tell
     * whether cardTapFeed belongs to the account now in use.
     */
    var cardTapFeedIdentity by mutableStateOf("")
        private set

    /**
     * Taps for the day in cardTapHistoryDate; null while that day is loading or when no history is
     * open.
     */
    var cardTapHistory by mutableStateOf<CardTapFeed?>(null)
        private set

    /**
     * Set only when the history request for the date on screen fails for the same account; cleared
     * when a new history load starts.
     */
    var cardTapHistoryError by mutableStateOf(false)
        private set

    /**
     * Date of the history on screen, or null. Replies for any other date are dropped by comparing
     * against this value.
     */
    var cardTapHistoryDate by mutableStateOf<String?>(null)
        private set

    /**
     * Explicit MutableState holder behind a property with a private setter. Compose readers see
     * the same snapshot state as with the delegated properties above.
     */
    private val schoolCalendarUiStateHolder = mutableStateOf(SchoolCalendarUiState())
    var schoolCalendarUiState: SchoolCalendarUiState
        get() = schoolCalendarUiStateHolder.value
        private set(value) { schoolCalendarUiStateHolder.value = value }

    /**
     * Same holder pattern for the teacher SOS screen. Its state is rebuilt after each submit,
     * keeping only the loaded reference data.
     */
    private val teacherSOSUiStateHolder = mutableStateOf(TeacherSOSUiState())
    var teacherSOSUiState: TeacherSOSUiState
        get() = teacherSOSUiStateHolder.value
        private set(value) { teacherSOSUiStateHolder.value = value }

    /**
     * Same holder pattern for the assignment board, which both students and teachers use with
     * their own access tokens.
     */
    private val assignmentBoardUiStateHolder = mutableStateOf(AssignmentBoardUiState())
    var assignmentBoardUiState: AssignmentBoardUiState
        get() = assignmentBoardUiStateHolder.value
        private set(value) { assignmentBoardUiStateHolder.value = value }

    // Identity/date pairs whose card tap request is still in flight.
    private val cardTapRequests = mutableSetOf<Pair<String, String?>>()
    // Serializes device registration so overlapping syncs cannot interleave.
    private val pushDeviceSyncMutex = Mutex()

    /**
     * Token of the active parent session, which is one of the entries in parentSessions.
     */
    private var parentAccessToken = ""
    /**
     * Token of a student signed in through Google. It is saved to SessionStore on sign-in and
     * cleared by clearStudentSession.
     */
    private var studentAccessToken = ""
    /**
     * Empty means no teacher is signed in. Every teacher flow returns early while this is blank.
     */
    private var teacherAccessToken = ""
    /**
     * Student number of the teacher's open profile. openTeacherStudentProfile sets it, and loads
     * with it blank return to the previous screen.
     */
    private var teacherStudentProfileNumber = ""
    /**
     * Term of the open profile. It is normalized by normalizedStudentTermKey before being stored
     * here.
     */
    private var teacherStudentProfileTermKey = "current"
    /**
     * Screen the profile returns to. Only TEACHER_MY_CLASS or TEACHER_RECORDS is ever stored.
     */
    private var teacherStudentProfileReturnFlow = AppFlow.TEACHER_RECORDS
    /**
     * Page size for the parent and student records list, used for the first page and for every
     * load-more page.
     */
    private val parentRecordsPageSize = 20
    /**
     * Resend countdown in seconds when the server sends no value.
     */
    private val otpResendCooldownDurationSeconds = 60
    /**
     * Notification-tap requests waiting for their screen. The open*FromNotification methods set
     * one and clear the other, and consumePendingNotificationNavigation clears each once it has
     * acted on it.
     */
    private var pendingOpenRecords = false
    private var pendingOpenMessages = false
    /**
     * Paging state for the parent records list. loadStudentData resets it on every full load, and
     * loadNextStudentRecordsPageIfNeeded advances it.
     */
    private var canLoadMoreParentRecords = false
    private var isLoadingMoreParentRecords = false
    /**
     * Countdown job. It is kept so a new countdown or clearOtpResendCooldown can cancel the old
     * one before it writes stale seconds.
     */
    private var otpResendCooldownJob: Job? = null
    /**
     * The single browser sign-in poll loop. startBrowserGoogleAuthPolling checks it so two loops
     * never exchange the same attempt.
     */
    private var browserGoogleAuthPollJob: Job? = null
    /**
     * In-memory copy of the browser sign-in attempt. SessionStore holds a persisted copy so
     * bootstrap can resume it after a restart.
     */
    private var pendingBrowserGoogleAuth: PendingBrowserGoogleAuth? = null

    // endregion

    // region SUPPORT MESSAGE
    private var pendingSOSTicketMessage: Pair<Int, String>? = null
    /**
     * Last page number of parent records merged into studentUiState; it returns to 1 whenever the
     * session or the list is reset.
     */
    private var currentParentRecordsPage = 1
    /**
     * Resolved once, on first use. From Android 13 (Tiramisu) the flags overload of getPackageInfo
     * is used. Any failure, or a blank version name, falls back to BuildConfig.VERSION_NAME.
     */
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
        }.getOrDefault("").ifBlank { BuildConfig.VERSION_NAME }
    }
    /**
     * Android ID sent with every device registration. A lookup failure or blank value becomes
     * "unknown", so the field is never empty.
     */
    private val deviceId: String by lazy {
        runCatching {
            Settings.Secure.getString(
                getApplication<Application>().contentResolver,
                Settings.Secure.ANDROID_ID,
            )
        }.getOrNull().orEmpty().ifBlank { "unknown" }
    }
    /**
     * A card tap opened from a notification before bootstrap ends. Only the latest one is kept;
     * init replays it once startup is done.
     */
    private var pendingCardTap: Pair<String, String>? = null
    /**
     * SOS ticket id from a notification, held the same way until bootstrap completes.
     */
    private var pendingSOSTicketId: Int? = null
    /**
     * Set only in init's finally block. Until then, notification openers queue their target
     * instead of acting on half-restored sessions.
     */
    private var bootstrapComplete = false

    /**
     * Push collection starts before bootstrap so no event is missed. The finally block runs even
     * when bootstrap throws, so queued taps are still replayed and bootstrapComplete is always
     * set.
     */
    init {
        observePushEvents()
        viewModelScope.launch {
            try {
                bootstrap()
            } finally {
                // A card tap opened from a notification before startup finished is handled now.
                bootstrapComplete = true
                pendingCardTap?.let { (studentNumber, date) ->
                    pendingCardTap = null
                    openCardTapFromNotification(studentNumber, date)
                }
                // So is an SOS ticket, and a queued "open messages" for a teacher session.
                pendingSOSTicketId?.let { ticketId ->
                    pendingSOSTicketId = null
                    openSOSTicketFromNotification(ticketId)
                }
                consumePendingNotificationNavigation()
            }
        }
    }

    // region ROLE
    fun getCardTapIdentity(): String {
        // Card taps are fetched per parent or student account, so the identity is that role's
        // access token. Teachers and a missing role get an empty string, which makes
        // refreshCardTaps return at once.
        return if (selectedRole in setOf(UserRole.PARENT, UserRole.STUDENT)) {
            getCurrentAppAccessToken()
        } else {
            ""
        }
    }

    // endregion
    private suspend fun bootstrap() {
        // A browser sign-in still running when the app stopped resumes on its login screen.
        if (restorePendingBrowserGoogleAuth()) return
        // The teacher token is tried first. A device that holds both a teacher token and parent
        // sessions therefore starts in the teacher flow.
        val teacherToken = sessionStore.teacherToken().trim()
        if (teacherToken.isNotEmpty()) {
            teacherAccessToken = teacherToken
            selectedRole = UserRole.TEACHER
            // loadTeacherMe returns false on any failure, including a network error. The stored
            // teacher token is then cleared and startup falls through to the parent and student
            // checks.
            val ok = loadTeacherMe()
            if (ok) {
                registerCurrentAppDeviceIfPossible(force = true)
                // Loads the first records page with the loading screen; that call also sets flow
                // to TEACHER_RECORDS.
                loadTeacherRecordsInternal(true)
                return
            }
            clearTeacherSession()
        }

        val parentToken = sessionStore.parentToken().trim()
        // Wraps a lone stored parent token in a session entry when no list was stored. Its blank
        // student number is filled in once loadStudentData learns it from the student page.
        if (parentSessions.isEmpty() && parentToken.isNotEmpty()) {
            parentSessions = listOf(StoredParentSession(studentNumber = "", token = parentToken))
        }
        // Picks the saved active child, or the first session, and sets the parent token before
        // loading.
        val parentSession = preferredParentSession()
        if (parentSession != null) {
            parentAccessToken = parentSession.token
            selectedRole = UserRole.PARENT
            registerCurrentAppDeviceIfPossible(force = true)
            // loadStudentData moves flow to PARENT_STUDENT, or to the role's login if the token is
            // rejected.
            loadStudentData(showLoading = true)
            return
        }

        val studentToken = sessionStore.studentToken().trim()
        if (studentToken.isNotEmpty()) {
            studentAccessToken = studentToken
            selectedRole = UserRole.STUDENT
            registerCurrentAppDeviceIfPossible(force = true)
            loadStudentData(showLoading = true)
            return
        }

        // Reached only when no pending browser attempt and no teacher, parent or student token
        // could be restored.
        flow = AppFlow.ROLE_SELECTION
    }

    /**
     * With a stored parent session the portal opens directly, after re-registering the device;
     * without one the parent login form is shown.
     */
    fun chooseParentRole() {
        selectedRole = UserRole.PARENT
        val session = preferredParentSession()
        if (session == null) {
            flow = AppFlow.PARENT_LOGIN
        } else {
            viewModelScope.launch {
                activateParentSession(session)
            }
        }
    }

    /**
     * With no date, loads today's feed; with a date, loads that day's history. The in-flight set
     * drops a call while the same identity and date is already being requested, so two quick
     * CardTap pushes for today send one request.
     */
    fun refreshCardTaps(date: String? = null) {
        val identity = getCardTapIdentity()
        if (identity.isBlank()) return
        val key = identity to date
        if (!cardTapRequests.add(key)) return
        // A history load clears the previous error at once; a load of today's feed leaves the
        // history error as it is.
        if (date != null) cardTapHistoryError = false
        viewModelScope.launch {
            try {
                // The identity is captured before the request, so the check below can tell whether
                // the account changed while it ran.
                val data = repository.cardTaps(identity, date)
                // Ignore results for an identity that is no longer active.
                if (getCardTapIdentity() != identity) return@launch
                if (date == null) {
                    cardTapFeed = data
                    cardTapFeedIdentity = identity
                    // Today's feed also counts as history when the history view shows the same
                    // date as the feed, so both are updated from one reply.
                    if (cardTapHistoryDate == data.date) {
                        cardTapHistory = data
                        cardTapHistoryError = false
                    }
                } else if (cardTapHistoryDate == date) {
                    cardTapHistory = data
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // An error is flagged only for the history date still on screen and for the same
                // account.
                if (date != null && cardTapHistoryDate == date && getCardTapIdentity() == identity) {
                    cardTapHistoryError = true
                }
            } finally {
                // Runs on success, failure and cancellation, so the key never stays blocked.
                cardTapRequests -= key
            }
        }
    }

    /**
     * Clears the old history before loading, so an earlier day's taps never appear under the new
     * date. A null date just closes the history.
     */
    fun showCardTapHistory(date: String?) {
        cardTapHistoryDate = date
        cardTapHistory = null
        if (date != null) refreshCardTaps(date)
    }

    /**
     * Entry point for card tap notifications. Before bootstrap ends, the tap is stored and
     * replayed by init.
     */
    fun openCardTapFromNotification(studentNumber: String, date: String) {
        // Defer until startup has restored the sessions.
        if (!bootstrapComplete) {
            pendingCardTap = studentNumber to date
            return
        }
        // With no matching parent session, only a tap for the signed-in student opens.
        val session = parentSessions.firstOrNull { it.studentNumber == studentNumber }
        viewModelScope.launch {
            openCardTapFromNotification(session, studentNumber, date)
        }
    }

    /**
     * Switches parent session only when another one is active, which reloads student data. The
     * conduct tab and the tap history for the date then open.
     */
    private suspend fun openCardTapFromNotification(
        parent: StoredParentSession?,
        studentNumber: String,
        date: String,
    ) {
        if (parent != null) {
            if (selectedRole != UserRole.PARENT || parentAccessToken != parent.token) {
                activateParentSession(parent)
            }

            selectStudentPortalTab(PortalTab.CONDUCT)
            showCardTapHistory(date)
            return
        }

        // Without a matching parent session, the tap opens only for a student role whose loaded
        // student number matches; otherwise it is ignored.
        if (selectedRole != UserRole.STUDENT || studentUiState.studentNumber != studentNumber) return

        selectStudentPortalTab(PortalTab.CONDUCT)
        showCardTapHistory(date)
    }

    /**
     * Saves the choice before syncing, and clears the uploaded fingerprint so the next
     * registration is sent even when nothing else changed. cardTapsUpdating blocks a second toggle
     * until this sync ends.
     */
    fun setCardTapNotificationsEnabled(enabled: Boolean) {
        if (pushNotificationSettings.cardTapsUpdating) return
        sessionStore.saveCardTapNotificationsEnabled(enabled)
        sessionStore.clearUploadedFcmToken()
        pushNotificationSettings = pushNotificationSettings.copy(
            cardTapsEnabled = enabled,
            cardTapsUpdating = true,
            errorMessage = null,
        )
        viewModelScope.launch {
            // A forced sync sends the new card tap preference to every session target. false means
            // at least one target failed, so the saved choice waits for a later sync.
            val connected = registerCurrentAppDeviceIfPossible(force = true)
            pushNotificationSettings = pushNotificationSettings.copy(
                cardTapsUpdating = false,
                errorMessage = if (connected) {
                    null
                } else if (language == Language.EN) {
                    "Saved on this device. Reconnect to update card tap notifications."
                } else {
                    "已在此裝置儲存，重新連線後會更新拍卡通知設定。"
                },
            )
        }
    }
    // Role and account switching, parent and
    // teacher session handling, language changes, and input handling for the login and OTP forms.

    fun chooseTeacherRole() {
        selectedRole = UserRole.TEACHER
        // The stored token decides the path: blank goes to teacher login, otherwise it is checked
        // with loadTeacherMe before records load.
        val stored = sessionStore.teacherToken().trim()
        if (stored.isBlank()) {
            flow = AppFlow.TEACHER_LOGIN
            return
        }

        teacherAccessToken = stored
        viewModelScope.launch {
            val loaded = loadTeacherMe()
            // On failure the user goes to login, but unlike bootstrap the in-memory and stored
            // teacher token are not cleared here.
            if (!loaded) {
                flow = AppFlow.TEACHER_LOGIN
                return@launch
            }
            registerCurrentAppDeviceIfPossible(force = true)
            // Shows the loading screen and moves to the records list once the first page arrives.
            loadTeacherRecordsInternal(true)
        }
    }

    /**
     * Reads SessionStore rather than teacherAccessToken, so it reports a saved teacher login even
     * while another role is active.
     */
    fun hasTeacherSession(): Boolean = sessionStore.teacherToken().isNotBlank()

    /**
     * Starts a blank parent login for another child. Existing sessions stay in parentSessions
     * until the new OTP is verified.
     */
    fun addParentAccount() {
        selectedRole = UserRole.PARENT
        loginUiState = LoginUiState()
        otpUiState = OtpUiState()
        flow = AppFlow.PARENT_LOGIN
    }

    fun switchToParent(studentNumber: String) {
        // An unknown student number is ignored.
        val account = parentSessions.firstOrNull { it.studentNumber == studentNumber } ?: return
        viewModelScope.launch {
            activateParentSession(account)
        }
    }

    /**
     * Same path as choosing the teacher role: it reuses the stored teacher token when one exists.
     */
    fun switchToTeacherAccount() {
        chooseTeacherRole()
    }

    /**
     * Prefers the saved active student number, else the first stored session. It returns null only
     * when no sessions exist.
     */
    private fun preferredParentSession(): StoredParentSession? {
        val activeStudentNumber = sessionStore.activeParentStudentNumber()
        return parentSessions.firstOrNull { it.studentNumber == activeStudentNumber }
            ?: parentSessions.firstOrNull()
    }

    /**
     * The token is set before the reset and the load, so loadStudentData reads the new child's
     * token. The reset clears the previous child's card taps, records and lists first.
     */
    private suspend fun activateParentSession(session: StoredParentSession) {
        selectedRole = UserRole.PARENT
        parentAccessToken = session.token
        sessionStore.saveActiveParentStudentNumber(session.studentNumber)
        resetSharedStudentSessionState()
        registerCurrentAppDeviceIfPossible(force = true)
        loadStudentData(showLoading = true)
    }

    /**
     * Student sign-in has no stored-token shortcut here; the login screen is always shown.
     */
    fun chooseStudentRole() {
        selectedRole = UserRole.STUDENT
        flow = AppFlow.STUDENT_LOGIN
    }

    fun goBackToRoleSelection() {
        flow = AppFlow.ROLE_SELECTION
    }

    /**
     * Stops the resend countdown so a later OTP screen starts without an old timer running.
     */
    fun goToParentLogin() {
        clearOtpResendCooldown()
        flow = AppFlow.PARENT_LOGIN
    }

    /**
     * PARENT_STUDENT and TEACHER_RECORDS are the root screens of their roles, so back does nothing
     * there. Flows not listed also ignore it.
     */
    fun navigateBack() {
        when (flow) {
            AppFlow.PARENT_LOGIN, AppFlow.STUDENT_LOGIN, AppFlow.TEACHER_LOGIN -> goBackToRoleSelection()
            AppFlow.PARENT_OTP -> goToParentLogin()
            AppFlow.PARENT_STUDENT -> Unit
            AppFlow.TEACHER_RECORDS -> Unit
            AppFlow.TEACHER_MY_CLASS -> backToTeacherRecords()
            AppFlow.TEACHER_STUDENT_PROFILE -> closeTeacherStudentProfile()
            AppFlow.TEACHER_CREATE -> backToTeacherRecords()
            AppFlow.TEACHER_APPROVAL -> backToTeacherRecords()
            AppFlow.TEACHER_SUMMON_CREATE -> backToTeacherSummons()
            AppFlow.TEACHER_ASSIGNMENT_BOARD -> backToTeacherRecords()
            AppFlow.TEACHER_ATTENDANCE -> backToTeacherRecords()
            else -> Unit
        }
    }

    /**
     * Re-registers the device because the locale is sent with the registration. It then reloads
     * the screen on show so server-translated text matches the new language.
     */
    fun updateLanguage(next: Language) {
        if (language == next) return
        language = next
        sessionStore.saveLanguage(next)
        viewModelScope.launch {
            registerCurrentAppDeviceIfPossible(force = true)
        }
        when (flow) {
            AppFlow.PARENT_STUDENT -> refreshStudentData()
            AppFlow.TEACHER_RECORDS -> refreshTeacherRecords()
            AppFlow.TEACHER_MY_CLASS -> refreshTeacherMyClass()
            AppFlow.TEACHER_STUDENT_PROFILE -> refreshTeacherStudentProfile()
            AppFlow.TEACHER_APPROVAL -> loadTeacherApprovals(showLoading = false)
            else -> Unit
        }
    }

    // Each form edit also clears the last error shown on the form.
    fun onParentStudentNumberChanged(value: String) {
        // Non-digits are removed as the user types, so "12a3" becomes "123".
        loginUiState = loginUiState.copy(studentNumber = value.filter(Char::isDigit), errorMessage = null)
    }

    fun onParentPhoneChanged(value: String) {
        // Only digits are kept, so a number typed with spaces or dashes is stored as digits alone.
        loginUiState = loginUiState.copy(phone = value.filter(Char::isDigit), errorMessage = null)
    }

    fun onParentEmailChanged(value: String) {
        // Spaces around the email are removed as typed.
        loginUiState = loginUiState.copy(email = value.trim(), errorMessage = null)
    }

    fun onParentOtpChannelChanged(value: ParentOtpChannel) {
        loginUiState = loginUiState.copy(otpChannel = value, errorMessage = null)
    }

    fun onOtpChanged(value: String) {
        // Keeps at most six digits, so pasting "12 34567" gives "123456".
        otpUiState = otpUiState.copy(otp = value.filter(Char::isDigit).take(6), errorMessage = null)
    }

    /**
     * The form is cleaned again inside the coroutine and the cleaned values are written back. A
     * blank student number, or a blank contact for the chosen channel, returns without any request
     * or message.
     */
    fun submitParentLogin() {
        viewModelScope.launch {
            val studentNumber = loginUiState.studentNumber.filter(Char::isDigit)
            val email = loginUiState.email.trim()
            val phone = loginUiState.phone.filter(Char::isDigit)
            loginUiState = loginUiState.copy(
                studentNumber = studentNumber,
                phone = phone
            )
            val contactInvalid = when (loginUiState.otpChannel) {
                ParentOtpChannel.EMAIL -> email.isBlank()
                ParentOtpChannel.WHATSAPP -> phone.isBlank()
            }
            if (studentNumber.isBlank() || contactInvalid) {
                return@launch
            }
            loginUiState = loginUiState.copy(isLoading = true, errorMessage = null)
            try {
                // Only the contact for the chosen channel is sent; the other one is null.
                val session = repository.requestOtp(
                    studentNumber = studentNumber,
                    otpChannel = loginUiState.otpChannel.apiValue,
                    email = loginUiState.otpChannel.takeIf { it == ParentOtpChannel.EMAIL }?.let { email },
                    phone = loginUiState.otpChannel.takeIf { it == ParentOtpChannel.WHATSAPP }?.let { phone },
                    lang = language.raw
                )
                // maskedPhone falls back to a locally masked copy of the typed phone when the
                // server sends none.
                otpUiState = otpUiState.copy(
                    challengeId = session.challengeId,
                    maskedPhone = session.maskedPhone.orEmpty().ifBlank { maskPhone(phone) },
                    // Recipient label falls back to the masked email, then the masked phone, then the local contact
                    recipientLabel = session.recipientLabel.orEmpty()
                        .ifBlank { session.maskedEmail.orEmpty() }
                        .ifBlank { session.maskedPhone.orEmpty() }
                        .ifBlank { if (loginUiState.otpChannel != ParentOtpChannel.EMAIL) maskPhone(phone) else email },
                    otp = "",
                    errorMessage = null
                )
                // A null server cooldown means the 60-second default.
                startOtpResendCooldown(session.resendCooldownSeconds)
                flow = AppFlow.PARENT_OTP
            } catch (error: Throwable) {
                loginUiState = loginUiState.copy(errorMessage = error.toUserMessage())
            } finally {
                // Clears isLoading after success, failure or cancellation alike.
                loginUiState = loginUiState.copy(isLoading = false)
            }
        }
    }

    /**
     * canResend is the gate, so taps during the countdown or during a request do nothing.
     * isLoading is set before launching, so the button reacts at once.
     */
    fun resendOtp() {
        if (!otpUiState.canResend) {
            return
        }
        otpUiState = otpUiState.copy(isLoading = true, errorMessage = null)
        viewModelScope.launch {
            // Reuses the login form values, because the OTP screen has no contact fields of its
            // own.
            val studentNumber = loginUiState.studentNumber.filter(Char::isDigit)
            val email = loginUiState.email.trim()
            val phone = loginUiState.phone.filter(Char::isDigit)
            try {
                val session = repository.requestOtp(
                    studentNumber = studentNumber,
                    otpChannel = loginUiState.otpChannel.apiValue,
                    email = loginUiState.otpChannel.takeIf { it == ParentOtpChannel.EMAIL }?.let { email },
                    phone = loginUiState.otpChannel.takeIf { it == ParentOtpChannel.WHATSAPP }?.let { phone },
                    lang = language.raw
                )
                // Unlike the first request, the typed OTP is kept and no locally masked contact is
                // used in the label.
                otpUiState = otpUiState.copy(
                    challengeId = session.challengeId,
                    maskedPhone = session.maskedPhone.orEmpty().ifBlank { maskPhone(phone) },
                    // Recipient label falls back to the masked email, then the masked phone
                    recipientLabel = session.recipientLabel.orEmpty()
                        .ifBlank { session.maskedEmail.orEmpty() }
                        .ifBlank { session.maskedPhone.orEmpty() }
                )
                startOtpResendCooldown(session.resendCooldownSeconds)
            } catch (error: Throwable) {
                otpUiState = otpUiState.copy(errorMessage = error.toUserMessage())
            } finally {
                otpUiState = otpUiState.copy(isLoading = false)
            }
        }
    }

    /**
     * Trims the OTP to six digits and stops without a request unless exactly six remain.
     */
    fun verifyOtp() {
        viewModelScope.launch {
            val otp = otpUiState.otp.filter(Char::isDigit).take(6)
            otpUiState = otpUiState.copy(otp = otp)

            if (otp.length != 6) {
                return@launch
            }

            otpUiState = otpUiState.copy(isLoading = true, errorMessage = null)

            try {
                // The challenge id comes from the last requestOtp reply.
                val response = repository.verifyOtp(
                    challengeId = otpUiState.challengeId,
                    otp = otp,
                )
                // A reply without a token is shown as an error instead of storing an empty
                // session.
                val accessToken = response.accessToken.orEmpty().trim()
                if (accessToken.isBlank()) {
                    otpUiState = otpUiState.copy(errorMessage = "Invalid login response.")
                    return@launch
                }

                // The student number typed at login names the session. loadStudentData later
                // replaces it with the number the server returns.
                val studentNumber = loginUiState.studentNumber.trim()
                parentAccessToken = accessToken
                // Replace any stored session for the same student or token with the new one
                val nextSessions = parentSessions
                    .filter { session ->
                        session.studentNumber != studentNumber && session.token != accessToken
                    }
                    .plus(StoredParentSession(studentNumber = studentNumber, token = accessToken))
                parentSessions = nextSessions
                sessionStore.saveParentSessions(parentSessions)
                sessionStore.saveActiveParentStudentNumber(studentNumber)
                selectedRole = UserRole.PARENT
                // The previous child's records and lists are cleared, as when switching accounts.
                resetSharedStudentSessionState()
                // Registers this device for the new session before the portal loads.
                registerCurrentAppDeviceIfPossible(force = true)
                loadStudentData(showLoading = true)
            } catch (e: ApiException) {
                // An expired or invalid challenge requests a new OTP automatically instead of
                // showing the raw server error.
                if (shouldAutoRefreshOtpChallenge(e)) {
                    refreshOtpChallengeAfterExpiry()
                    return@launch
                }
                otpUiState = otpUiState.copy(errorMessage = e.toUserMessage())
            } catch (e: Throwable) {
                otpUiState = otpUiState.copy(errorMessage = e.toUserMessage())
            } finally {
                otpUiState = otpUiState.copy(isLoading = false)
            }
        }
    }

    /**
     * Matches the lower-cased server message. For example, "Challenge Expired" or "invalid
     * challenge" triggers a new OTP; other SERVER messages and other error kinds are shown to the
     * user.
     */
    private fun shouldAutoRefreshOtpChallenge(error: ApiException): Boolean {
        if (error.kind != ApiException.Kind.SERVER) {
            return false
        }
        val message = error.message.lowercase()
        return message.contains("challenge expired") ||
            message.contains("challenge_expired") ||
            (message.contains("challenge") && message.contains("invalid"))
    }

    /**
     * Requests a fresh challenge with the same form values, clears the typed OTP, and shows the
     * refresh notice through errorMessage.
     */
    private suspend fun refreshOtpChallengeAfterExpiry() {
        val studentNumber = loginUiState.studentNumber.filter(Char::isDigit)
        val email = loginUiState.email.trim()
        val phone = loginUiState.phone.filter(Char::isDigit)
        try {
            val response = repository.requestOtp(
                studentNumber = studentNumber,
                otpChannel = loginUiState.otpChannel.apiValue,
                email = email.takeIf { loginUiState.otpChannel == ParentOtpChannel.EMAIL },
                phone = phone.takeIf { loginUiState.otpChannel == ParentOtpChannel.WHATSAPP },
                lang = language.raw,
            )
            val challengeId = response.challengeId
            val maskedPhone = response.maskedPhone.orEmpty().ifBlank {
                maskPhone(phone)
            }
            val recipientLabel = response.recipientLabel.orEmpty().ifBlank {
                response.maskedEmail.orEmpty()
            }.ifBlank {
                response.maskedPhone.orEmpty()
            }
            // The refreshed recipientLabel has no local fallback, so it can be empty when the
            // server sends no label or masked contact.
            otpUiState = otpUiState.copy(
                otp = "",
                challengeId = challengeId,
                maskedPhone = maskedPhone,
                recipientLabel = recipientLabel,
                errorMessage = if (language == Language.EN) {
                    "Verification refreshed. Please enter the latest OTP."
                } else {
                    "驗證已更新，請輸入最新驗證碼。"
                },
            )
            startOtpResendCooldown(response.resendCooldownSeconds)
        } catch (e: Throwable) {
            otpUiState = otpUiState.copy(errorMessage = e.toUserMessage())
        }
    }

    /**
     * The old countdown is cancelled first, so two jobs never write the field at once.
     */
    private fun startOtpResendCooldown(serverSeconds: Int?) {
        otpResendCooldownJob?.cancel()
        // The server value is clamped to 1..600 seconds, so 0 becomes 1 and 900 becomes 600; null
        // uses the 60-second default.
        val cooldown = serverSeconds?.coerceIn(1, 600) ?: otpResendCooldownDurationSeconds
        otpUiState = otpUiState.copy(resendCooldownSeconds = cooldown)
        otpResendCooldownJob = viewModelScope.launch { runOtpResendCooldown(cooldown) }
    }

    /**
     * Counts down once per second. After step i the value is duration minus 1 minus i, so a
     * 3-second cooldown shows 3, 2, 1, 0.
     */
    private suspend fun runOtpResendCooldown(durationSeconds: Int) {
        repeat(durationSeconds) { elapsed ->
            delay(1000)
            otpUiState = otpUiState.copy(
                resendCooldownSeconds = durationSeconds - 1 - elapsed
            )
        }
        // Clears the reference once the countdown ends, so a finished job is not kept.
        otpResendCooldownJob = null
    }

    /**
     * Zero seconds lets the resend button enable again at once.
     */
    private fun clearOtpResendCooldown() {
        otpResendCooldownJob?.cancel()
        otpResendCooldownJob = null
        otpUiState = otpUiState.copy(resendCooldownSeconds = 0)
    }

    /**
     * Teachers and a missing role get an empty token, which makes the student loaders go to login
     * or return.
     */
    private val currentStudentAccessToken: String
        get() {
            return when (selectedRole) {
                UserRole.PARENT -> parentAccessToken
                UserRole.STUDENT -> studentAccessToken
                else -> ""
            }
        }

    /**
     * Any role other than STUDENT, including null, is sent to parent login.
     */
    private val currentStudentLoginFlow: AppFlow
        get() {
            return if (selectedRole == UserRole.STUDENT) {
                AppFlow.STUDENT_LOGIN
            } else {
                AppFlow.PARENT_LOGIN
            }
        }

    /**
     * Reloads without the full-screen loading state, so the portal stays visible.
     */
    fun refreshStudentData() {
        viewModelScope.launch {
            loadStudentData(showLoading = false)
        }
    }

    fun selectStudentPortalTab(tab: PortalTab) {
        studentUiState = studentUiState.copy(selectedPortalTab = tab)

        // Load tab content lazily the first time the tab is opened
        if (tab == PortalTab.ECA && studentUiState.ecaState == null && !studentUiState.isEcaLoading) {
            refreshEcaData()
        }

        if (tab == PortalTab.CALENDAR && schoolCalendarUiState.response == null && !schoolCalendarUiState.isLoading) {
            loadSchoolCalendar(month = LocalDate.now().monthValue)
        }
        // The assignment board reloads on every visit, unlike the ECA and calendar tabs.
        if (tab == PortalTab.ASSIGNMENT) {
            loadAssignmentBoard()
        }
    }

    /**
     * Normalizes the key first, so "", "Current" and "current" count as the same term and do not
     * trigger a reload.
     */
    fun selectStudentTerm(termKey: String) {
        viewModelScope.launch {
            val normalized = normalizedStudentTermKey(termKey)
            if (studentUiState.selectedTermKey == normalized) return@launch

            sessionStore.saveSelectedTermKey(normalized)
            studentUiState = studentUiState.copy(selectedTermKey = normalized)
            loadStudentData(showLoading = true)
        }
    }

    /*
     * Loads the student's data for the parent and student screens: the student
     * page, the conduct records, and the ECA overview and schedule, plus the
     * error handling around them.
     */
    suspend fun loadStudentData(showLoading: Boolean) {
        // A blank token means no session for the current role, so the user is sent to that role's
        // login.
        val token = currentStudentAccessToken.trim()
        if (token.isEmpty()) {
            flow = currentStudentLoginFlow
            return
        }
        if (selectedRole == UserRole.PARENT || selectedRole == UserRole.STUDENT) {
            // An unforced sync is skipped when the stored fingerprint already matches.
            registerCurrentAppDeviceIfPossible(force = false)
        }
        if (showLoading) {
            flow = AppFlow.LOADING
            studentUiState = studentUiState.copy(
                isLoading = true,
                errorMessage = null
            )
        }
        // ECA loading is shown on every load, even when the full loading screen is not.
        studentUiState = studentUiState.copy(
            isEcaLoading = true,
            ecaErrorMessage = null
        )
        // A blank selected term falls back to the saved term, then to "current".
        val termKey = normalizedStudentTermKey(
            studentUiState.selectedTermKey
                .ifBlank { sessionStore.selectedTermKey() }
        )
        try {
            // The ECA overview and schedule start alongside the page request, and are awaited only
            // after the records are settled. They are children of viewModelScope rather than of
            // the caller.
            val ecaOverviewTask = viewModelScope.async {
                loadParentEcaOverview(token)
            }
            val ecaScheduleTask = viewModelScope.async {
                loadParentEcaSchedule(token)
            }
            val page = repository.fetchStudentPage(
                token = token,
                lang = language.raw,
                term = termKey
            )
            // Approved records from the page reply, kept as a fallback in case the paged records
            // request fails.
            val pageRecords = page.recordList().filter { record -> record.isApproved() }
                .sortByNewestFirst()
            // An empty page keeps the records already on screen rather than blanking the list.
            var records = if (pageRecords.isEmpty()) studentUiState.records else pageRecords
            currentParentRecordsPage = 1
            canLoadMoreParentRecords = false
            try {
                // Always page 1; a network error is retried once inside
                // fetchParentRecordsWithRecovery.
                val recordPage = fetchParentRecordsWithRecovery(
                    token = token,
                    lang = language.raw,
                    term = termKey,
                    page = 1,
                    pageSize = parentRecordsPageSize
                )
                records = recordPage.recordList()
                    .filter { record -> record.isApproved() }
                    .sortByNewestFirst()
                // A null page number is treated as page 1, and hasNextPage decides whether
                // scrolling can load more.
                currentParentRecordsPage = recordPage.page ?: 1
                canLoadMoreParentRecords = recordPage.hasNextPage()
                studentUiState = studentUiState.copy(
                    errorMessage = null
                )
            } catch (error: ApiException) {
                // The return still runs the finally block below, which clears the loading flags.
                // Flow is not PARENT_STUDENT here, so no pending navigation is applied.
                if (error.kind == ApiException.Kind.UNAUTHORIZED) {
                    handleStudentUnauthorized()
                    studentUiState = studentUiState.copy(
                        isLoading = false
                    )
                    return
                }
                // Falls back to the page's records only when neither the page nor the earlier list
                // supplied any.
                if (records.isEmpty()) {
                    records = pageRecords
                }
                studentUiState = studentUiState.copy(
                    errorMessage = "Student info loaded, but records could not be loaded.\n" +
                        error.toUserMessage()
                )
            } catch (error: Throwable) {
                if (records.isEmpty()) {
                    records = pageRecords
                }
                // A cancelled records request leaves the error message untouched
                if (error !is CancellationException) {
                    studentUiState = studentUiState.copy(
                        errorMessage = "Student info loaded, but records could not be loaded.\n" +
                            error.toUserMessage()
                    )
                }
            }
            // "current" and "all" are kept as they are. Any other key is replaced by the server's selected term id,
            // for example "12", and falls back to "current" when that id is missing or blank.
            val normalizedTermKey = if (termKey == "current") {
                "current"
            } else if (termKey == "all") {
                "all"
            } else {
                (page.scope?.selectedTerm?.id?.toString()?.takeIf { it.isNotBlank() } ?: "current")
            }
            // Saves the resolved key, so the next start asks for the term the server actually
            // chose.
            sessionStore.saveSelectedTermKey(normalizedTermKey)
            val student = page.student
            // Escalation rows with neither records nor warnings are hidden; recordCount 0 with
            // warningCount null is dropped.
            val escalation = page.escalation.orEmpty().filter {
                maxOf(it.recordCount ?: 0, it.warningCount ?: 0) > 0
            }
            studentUiState = studentUiState.copy(
                selectedTermKey = normalizedTermKey,
                studentName = student?.name.orEmpty(),
                className = student?.className.orEmpty(),
                classNo = student?.no ?: student?.studentNumber.orEmpty(),
                studentNumber = student?.studentNumber.orEmpty(),
                studentPhotoUrl = student?.photoUrl.orEmpty(),
                grade = student?.grade ?: 0,
                currentMark = page.conduct?.currentMark.orEmpty(),
                availableTerms = page.scope?.terms.orEmpty(),
                selectedTerm = page.scope?.selectedTerm,
                escalationRows = escalation,
                records = records
            )
            // For parents, the session list is rewritten with the student number and name from the
            // page. Any entry with the same token or number is replaced. This is where a session
            // restored with a blank student number gets its number.
            if (selectedRole == UserRole.PARENT) {
                val studentNumber = page.student?.studentNumber.orEmpty().trim()
                if (studentNumber.isNotEmpty()) {
                    val nextSessions = parentSessions
                        .filterNot { session ->
                            session.token == token || session.studentNumber == studentNumber
                        } + StoredParentSession(
                        studentNumber = studentNumber,
                        token = token,
                        displayName = page.student?.name.orEmpty()
                    )
                    parentSessions = nextSessions
                    sessionStore.saveParentSessions(parentSessions)
                    sessionStore.saveActiveParentStudentNumber(studentNumber)
                }
            }
            // The records just shown become the baseline for syncRecordChanges: their highest id
            // becomes the last seen id, and the etag is cleared.
            updateRecordSyncBaseline(records)
            try {
                // Awaited only now, so ECA failures never hide the conduct data already shown.
                val ecaOverview = ecaOverviewTask.await()
                val ecaSchedule = ecaScheduleTask.await()
                studentUiState = studentUiState.copy(
                    ecaState = ecaOverview.state,
                    ecaSchedule = ecaSchedule.schedule,
                    ecaErrorMessage = null
                )
                // A latest payment with an fpsAppToApp session, on a state not marked paid,
                // triggers a status refresh with sync=true.
                val pendingFpsSession = ecaOverview.state
                    ?.latestPayment
                    ?.fpsAppToApp
                    ?.takeIf { ecaOverview.state?.isPaid != true }
                if (pendingFpsSession != null) {
                    refreshEcaPaymentStatus(sync = true)
                }
            } catch (error: ApiException) {
                if (error.kind == ApiException.Kind.UNAUTHORIZED) {
                    handleStudentUnauthorized()
                    studentUiState = studentUiState.copy(
                        isLoading = false,
                        isEcaLoading = false
                    )
                    return
                }
                studentUiState = studentUiState.copy(
                    ecaErrorMessage = error.toUserMessage()
                )
            } catch (error: Throwable) {
                studentUiState = studentUiState.copy(
                    ecaErrorMessage = error.toUserMessage()
                )
            }
            // Reached even when the ECA part failed, because its errors go to ecaErrorMessage
            // only.
            flow = AppFlow.PARENT_STUDENT
        } catch (error: ApiException) {
            if (error.kind == ApiException.Kind.UNAUTHORIZED) {
                handleStudentUnauthorized()
            } else {
                studentUiState = studentUiState.copy(
                    errorMessage = error.toUserMessage()
                )
                // Non-auth failures still open the portal, showing the error over whatever state
                // was already loaded.
                flow = AppFlow.PARENT_STUDENT
            }
        } catch (error: Throwable) {
            studentUiState = studentUiState.copy(
                errorMessage = error.toUserMessage()
            )
            flow = AppFlow.PARENT_STUDENT
        } finally {
            studentUiState = studentUiState.copy(
                isLoading = false,
                isEcaLoading = false
            )
            // Notification navigation queued during the load is applied only once the portal is
            // showing.
            if (flow == AppFlow.PARENT_STUDENT) {
                consumePendingNotificationNavigation()
            }
        }
    }

    /**
     * Called for a record as it becomes visible. Only the current last record triggers the next
     * page, and isLoadingMoreParentRecords stops two page requests from overlapping.
     */
    fun loadNextStudentRecordsPageIfNeeded(currentRecordId: String) {
        viewModelScope.launch {
            val sessionToken = currentStudentAccessToken.trim()
            if (sessionToken.isEmpty()) return@launch
            if (studentUiState.records.lastOrNull()?.idOrEmpty() != currentRecordId) return@launch
            if (!canLoadMoreParentRecords || isLoadingMoreParentRecords) return@launch
            isLoadingMoreParentRecords = true
            try {
                val nextPage = currentParentRecordsPage + 1
                // Load-more pages call the repository directly, without the network retry used for
                // the first page.
                val response = repository.fetchRecords(
                    sessionToken,
                    language.raw,
                    normalizedStudentTermKey(studentUiState.selectedTermKey),
                    nextPage,
                    parentRecordsPageSize
                )
                // Unlike the first load, merged pages are sorted after merging instead of before.
                val incomingRecords = response.recordList().filter { it.isApproved() }
                // Merge by id so a record present on both pages is kept once.
                val merged = LinkedHashMap<String, ConductRecord>()
                studentUiState.records.forEach { record -> merged[record.idOrEmpty()] = record }
                incomingRecords.forEach { record -> merged[record.idOrEmpty()] = record }
                studentUiState = studentUiState.copy(records = merged.values.toList().sortByNewestFirst())
                // If the reply has no page number, the requested page is taken as loaded.
                currentParentRecordsPage = response.page ?: nextPage
                canLoadMoreParentRecords = response.hasNextPage()
            } catch (e: ApiException) {
                if (e.kind == ApiException.Kind.UNAUTHORIZED) {
                    handleStudentUnauthorized()
                }
            } catch (e: Throwable) {
                // Other failures leave the loaded records unchanged.
            } finally {
                isLoadingMoreParentRecords = false
            }
        }
    }

    /**
     * Reloads only the ECA overview and schedule, in parallel, with the current role's token.
     */
    fun refreshEcaData() {
        viewModelScope.launch {
            val sessionToken = currentStudentAccessToken.trim()
            if (sessionToken.isEmpty()) return@launch
            studentUiState = studentUiState.copy(isEcaLoading = true, ecaErrorMessage = null)
            try {
                val overviewTask = viewModelScope.async {
                    repository.fetchParentEcaOverview(sessionToken, language.raw)
                }
                val scheduleTask = viewModelScope.async {
                    repository.fetchParentEcaSchedule(sessionToken, language.raw)
                }
                // If the overview request fails, await throws before the schedule is read, and the
                // catch below handles it.
                val resolvedOverview = overviewTask.await()
                val resolvedSchedule = scheduleTask.await()
                studentUiState = studentUiState.copy(
                    ecaState = resolvedOverview.state,
                    ecaSchedule = resolvedSchedule.schedule,
                    ecaErrorMessage = null
                )
            } catch (e: ApiException) {
                // UNAUTHORIZED ends the session; other API errors stay inside the ECA section.
                if (e.kind == ApiException.Kind.UNAUTHORIZED) {
                    handleStudentUnauthorized()
                } else {
                    studentUiState = studentUiState.copy(ecaErrorMessage = e.toUserMessage())
                }
            } catch (e: Throwable) {
                studentUiState = studentUiState.copy(ecaErrorMessage = e.toUserMessage())
            } finally {
                studentUiState = studentUiState.copy(isEcaLoading = false)
            }
        }
    }

    /** Refreshes ECA payment/registration state only. Returns paid status when available. */
    suspend fun refreshEcaPaymentStatus(sync: Boolean = true): Boolean? {
        // Returns null when there is no session or the request failed, so callers can tell "not
        // paid" apart from "unknown".
        val sessionToken = currentStudentAccessToken.trim()
        if (sessionToken.isEmpty()) return null
        return try {
            // sync is passed straight to the repository; resumeFpsPaymentVerification and
            // loadStudentData both send true.
            val resolvedState = repository.fetchParentEcaPaymentStatus(sessionToken, language.raw, sync)
                .state
            // A reply with no state keeps the state already shown.
            if (resolvedState != null) {
                studentUiState = studentUiState.copy(ecaState = resolvedState)
            }
            when {
                // Paid when either the isPaid flag or a paymentStatus of "paid" says so; " PAID "
                // with padding counts too.
                resolvedState?.isPaid == true -> true
                resolvedState?.paymentStatus?.trim()?.equals("paid", ignoreCase = true) == true -> true
                else -> false
            }
        } catch (e: ApiException) {
            if (e.kind == ApiException.Kind.UNAUTHORIZED) {
                handleStudentUnauthorized()
            } else {
                studentUiState = studentUiState.copy(ecaErrorMessage = e.toUserMessage())
            }
            null
        } catch (e: Throwable) {
            studentUiState = studentUiState.copy(ecaErrorMessage = e.toUserMessage())
            null
        }
    }

    // ECA actions of AppViewModel: payment verification resumption,
    // enrolling, unenrolling, submitting exemptions, and dismissing ECA state.

    fun resumeFpsPaymentVerification() {
        // Runs only when the latest payment carries an fpsAppToApp session; otherwise there is
        // nothing to verify.
        if (studentUiState.ecaState?.latestPayment?.fpsAppToApp == null) {
            return
        }
        viewModelScope.launch {
            refreshEcaPaymentStatus(sync = true)
        }
    }

    /**
     * force=true skips the schedule-clash prompt; the UI sends it after the user confirms
     * pendingEcaForceConfirm.
     */
    fun ecaEnroll(ecaId: Int, force: Boolean = false) {
        viewModelScope.launch {
            runEcaEnrollmentAction(action = "enroll", ecaId = ecaId, enrollId = null, force = force)
        }
    }

    /** Submits the exemption declaration to the backend, then enrolls in the activity. */
    suspend fun submitEcaExemptionAndEnroll(ecaId: Int, submission: EcaExemptionSubmission): Boolean {
        // Returns false at once with no session, without touching any state.
        val token = currentStudentAccessToken.trim()
        if (token.isEmpty()) {
            return false
        }
        studentUiState = studentUiState.copy(isEcaLoading = true, ecaErrorMessage = null, ecaActionMessage = null)
        try {
            val response = repository.submitEcaExemption(token, language.raw, submission)
            // The state returned with the reply is shown even when the submission is refused.
            studentUiState = studentUiState.copy(ecaState = response.state ?: studentUiState.ecaState)
            // Only an explicit ok=false stops here; a null ok is treated as success and enrollment
            // goes ahead.
            if (response.ok == false) {
                val msg = response.message?.takeIf { it.isNotBlank() }
                    ?: localizedText(
                        "Unable to submit the declaration.",
                        "未能提交豁免聲明。"
                    )
                studentUiState = studentUiState.copy(ecaErrorMessage = msg)
                return false
            }
        } catch (e: ApiException) {
            if (e.kind == ApiException.Kind.UNAUTHORIZED) {
                handleStudentUnauthorized()
            } else {
                studentUiState = studentUiState.copy(
                    ecaErrorMessage = e.toUserMessage()
                )
            }
            return false
        } catch (t: Throwable) {
            studentUiState = studentUiState.copy(
                ecaErrorMessage = t.toUserMessage()
            )
            return false
        } finally {
            // Runs before the enrollment below, which shows its progress through
            // isEcaActionLoading instead.
            studentUiState = studentUiState.copy(isEcaLoading = false)
        }
        // Enrollment starts only after the declaration was accepted, and its result is read back
        // from ecaErrorMessage. A schedule-clash prompt leaves that message null, so this method
        // then returns true.
        runEcaEnrollmentAction("enroll", ecaId, null, force = false)
        return studentUiState.ecaErrorMessage.isNullOrBlank()
    }

    /**
     * Called when the user declines the clash prompt; nothing is sent.
     */
    fun dismissPendingEcaForceConfirm() {
        studentUiState = studentUiState.copy(pendingEcaForceConfirm = null)
    }

    fun dismissEcaError() {
        studentUiState = studentUiState.copy(ecaErrorMessage = null)
    }

    fun ecaUnenroll(enrollId: Int) {
        viewModelScope.launch {
            runEcaEnrollmentAction(action = "unenroll", ecaId = null, enrollId = enrollId, force = false)
        }
    }

    fun setTeacherLoginError(message: String?) {
        teacherLoginUiState = teacherLoginUiState.copy(
            errorMessage = message
        )
    }

    /**
     * A student role wipes the student session. Any other role, including null, is treated as
     * parent, and only the active parent session is removed, so other linked children stay.
     */
    private fun handleStudentUnauthorized() {
        if (selectedRole == UserRole.STUDENT) {
            clearStudentSession()
            flow = AppFlow.STUDENT_LOGIN
            return
        }
        removeCurrentParentSession()
        flow = AppFlow.PARENT_LOGIN
    }

    /**
     * Runs "enroll" (needs ecaId) or "unenroll" (needs enrollId) and turns the reply into error,
     * success or force-confirm state. Any other action string returns without a request.
     */
    private suspend fun runEcaEnrollmentAction(
        action: String,
        ecaId: Int?,
        enrollId: Int?,
        force: Boolean
    ) {
        val token = currentStudentAccessToken.trim()
        if (token.isEmpty()) return
        studentUiState = studentUiState.copy(
            isEcaActionLoading = true,
            ecaErrorMessage = null,
            ecaActionMessage = null,
            pendingEcaForceConfirm = null
        )
        try {
            val response = when (action) {
                "enroll" -> {
                    // A missing id returns early; the finally block still clears
                    // isEcaActionLoading.
                    val id = ecaId ?: return
                    repository.ecaEnroll(
                        token = token,
                        lang = language.raw,
                        ecaId = id,
                        force = force
                    )
                }
                "unenroll" -> {
                    val id = enrollId ?: return
                    repository.ecaUnenroll(token, language.raw, id)
                }
                else -> return
            }
            // A schedule clash on enroll can be overridden by asking the user to force it.
            val needForceConfirm = action == "enroll" &&
                response.ok != true &&
                response.canForce == true &&
                !force &&
                ecaId != null
            // Text for the clash prompt: the server message, or a localized default.
            val fallback = response.message?.takeIf { it.isNotBlank() }
                ?: localizedText(
                    en = "Schedule conflict detected. Do you want to proceed anyway?",
                    zh = "偵測到時間衝突，是否仍然繼續？"
                )
            val failText = if (action == "enroll") {
                localizedText(
                    en = "Enrollment failed. Please try again.",
                    zh = "報名失敗，請稍後再試。"
                )
            } else {
                localizedText(
                    en = "Action failed. Please try again.",
                    zh = "操作失敗，請稍後再試。"
                )
            }
            // The error shows only for an explicit ok=false without a clash prompt. ok=null gives
            // neither error nor success text. For example, ok=false with canForce=true and
            // force=false sets the prompt and no error, while ok=false with canForce=false shows
            // the localized failure.
            studentUiState = studentUiState.copy(
                ecaState = response.state ?: studentUiState.ecaState,
                ecaErrorMessage = when {
                    response.ok != false -> null
                    needForceConfirm -> null
                    else -> localizedEcaActionMessage(response, failText)
                },
                ecaActionMessage = when {
                    response.ok == true ->
                        localizedEcaActionMessage(response, response.message ?: "")
                    else -> null
                },
                pendingEcaForceConfirm = when {
                    // ecaId is non-null here because needForceConfirm requires it.
                    needForceConfirm -> PendingEcaForceConfirm(
                        ecaId = ecaId!!,
                        message = localizedEcaActionMessage(response, fallback),
                        clashDays = response.clashDays ?: emptyList()
                    )
                    else -> null
                }
            )
            // A successful action reloads the overview and schedule so enrolled lists match the
            // server.
            if (response.ok == true) refreshEcaData()
        } catch (thrown: ApiException) {
            if (thrown.kind == ApiException.Kind.UNAUTHORIZED) {
                handleStudentUnauthorized()
            } else {
                studentUiState = studentUiState.copy(ecaErrorMessage = thrown.toUserMessage())
            }
        } catch (thrown: Throwable) {
            studentUiState = studentUiState.copy(ecaErrorMessage = thrown.toUserMessage())
        } finally {
            studentUiState = studentUiState.copy(isEcaActionLoading = false)
        }
    }

    /**
     * Asks the server to start a payment and returns its session, or null on failure or with no
     * session. The ECA screen's error and success text is set from the reply.
     */
    suspend fun ecaInitiatePayment(paymentMethod: String = ""): EcaPaymentSession? {
        val token = currentStudentAccessToken.trim()
        if (token.isEmpty()) return null
        studentUiState = studentUiState.copy(
            isEcaActionLoading = true,
            ecaErrorMessage = null,
            ecaActionMessage = null
        )
        try {
            var initiateMethod = paymentMethod
            if (initiateMethod.isBlank()) {
                // Without an explicit method, pick HKT FPS only when the HKT gateway offers it.
                val provider = studentUiState.ecaState?.gatewayProvider?.trim().orEmpty()
                // Offered method values are trimmed and lower-cased, and blanks are dropped before
                // matching.
                val epsMethods = studentUiState.ecaState?.gatewayHktMethods.orEmpty()
                    .mapNotNull { it.value?.trim()?.lowercase()?.takeIf { v -> v.isNotEmpty() } }
                // For example, provider "HKT" with a method " HKT_FPS " gives "hkt_fps"; any other
                // provider or method list sends an empty method.
                initiateMethod = if (
                    provider.equals("hkt", ignoreCase = true) &&
                    "hkt_fps" in epsMethods
                ) {
                    "hkt_fps"
                } else {
                    ""
                }
            }
            // fpsAppToApp is requested only when FpsPaymentDeviceSafety.isCompromised() returns
            // false.
            val response = repository.ecaInitiatePayment(
                token = token,
                lang = language.raw,
                paymentMethod = initiateMethod,
                fpsAppToApp = !FpsPaymentDeviceSafety.isCompromised()
            )
            studentUiState = studentUiState.copy(
                ecaState = response.state ?: studentUiState.ecaState,
                ecaErrorMessage = if (response.ok == false) response.message else null,
                ecaActionMessage = if (response.ok == true) response.message else null
            )
            // Launches a fresh ECA reload without waiting for it, so the payment session returns
            // at once.
            refreshEcaData()
            return response.payment
        } catch (thrown: ApiException) {
            if (thrown.kind == ApiException.Kind.UNAUTHORIZED) {
                handleStudentUnauthorized()
            } else {
                studentUiState = studentUiState.copy(ecaErrorMessage = thrown.toUserMessage())
            }
            return null
        } catch (thrown: Throwable) {
            studentUiState = studentUiState.copy(ecaErrorMessage = thrown.toUserMessage())
            return null
        } finally {
            studentUiState = studentUiState.copy(
                isEcaActionLoading = false
            )
        }
    }

    /**
     * Drops only the active token from the list and clears the saved active student number;
     * preferredParentSession then falls back to the first remaining session.
     */
    private fun removeCurrentParentSession() {
        val activeToken = parentAccessToken
        parentSessions = parentSessions.filterNot { it.token == activeToken }
        sessionStore.saveParentSessions(parentSessions)
        sessionStore.clearActiveParentStudentNumber()
        parentAccessToken = ""
        resetSharedStudentSessionState()
    }

    fun setStudentLoginError(message: String?) {
        studentLoginUiState = studentLoginUiState.copy(
            errorMessage = message
        )
    }

    /**
     * Returns the authorization URL to open in the browser, or null for other roles and on any
     * failure, with the error placed on that role's login state. Any earlier attempt is cancelled
     * first.
     */
    suspend fun startBrowserGoogleSignIn(role: UserRole): String? {
        if (role != UserRole.STUDENT && role != UserRole.TEACHER) return null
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
                appVersion = appVersion,
            )
            // All three values are trimmed and required; a missing one raises the server message
            // or a generic one.
            val attemptId = response.attemptId.orEmpty().trim()
            val pollToken = response.pollToken.orEmpty().trim()
            val authorizationUrl = response.authorizationUrl.orEmpty().trim()
            if (attemptId.isEmpty() || pollToken.isEmpty() || authorizationUrl.isEmpty()) {
                throw IllegalStateException(response.message ?: "Browser sign-in response is incomplete.")
            }
            // Expiry defaults to 600 seconds when absent, so expiresIn 300 gives now plus 300000
            // ms.
            val expiresAtMillis = System.currentTimeMillis() + ((response.expiresIn ?: 600L) * 1000L)
            val pending = PendingBrowserGoogleAuth(
                role = role,
                attemptId = attemptId,
                pollToken = pollToken,
                expiresAtMillis = expiresAtMillis,
            )
            pendingBrowserGoogleAuth = pending
            // Saved so bootstrap can resume polling if the app is stopped while the browser is
            // open.
            val persisted = sessionStore.saveBrowserGoogleAuth(
                StoredBrowserGoogleAuth(
                    role = if (role == UserRole.TEACHER) "teacher" else "student",
                    attemptId = pending.attemptId,
                    pollToken = pending.pollToken,
                    expiresAtMillis = pending.expiresAtMillis,
                ),
            )
            // A failed save goes to the catch below, which clears the in-memory attempt too.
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
            // The first poll waits one interval, giving the browser time to open.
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

    /**
     * Polls at once for an attempt still held in memory; it does nothing when none is pending.
     */
    fun resumeBrowserGoogleSignIn() {
        if (pendingBrowserGoogleAuth != null) startBrowserGoogleAuthPolling(immediate = true)
    }

    /**
     * Clears the attempt, both in memory and in SessionStore, and stops polling. Any sign-in
     * already finished in the browser is not exchanged.
     */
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

    /**
     * Only one poll loop runs; a call while one is active is ignored, even with immediate=true.
     * The loop ends on expiry, success or failure, or when the attempt is cleared elsewhere.
     */
    private fun startBrowserGoogleAuthPolling(immediate: Boolean) {
        if (browserGoogleAuthPollJob?.isActive == true) return
        browserGoogleAuthPollJob = viewModelScope.launch {
            if (!immediate) delay(BROWSER_GOOGLE_POLL_INTERVAL_MS)
            while (pendingBrowserGoogleAuth != null) {
                val pending = pendingBrowserGoogleAuth ?: break
                // Expiry is checked before each exchange, so a stale attempt is never sent.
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

                // completeBrowserGoogleSignIn has already shown any error; the loop only decides
                // whether to stop or wait.
                when (completeBrowserGoogleSignIn(pending)) {
                    BrowserGoogleCompletionResult.SUCCESS -> {
                        clearPendingBrowserGoogleAuth()
                        break
                    }
                    // Waits one interval before asking again.
                    BrowserGoogleCompletionResult.PENDING -> delay(BROWSER_GOOGLE_POLL_INTERVAL_MS)
                    BrowserGoogleCompletionResult.FAILED -> {
                        clearPendingBrowserGoogleAuth()
                        break
                    }
                }
            }
        }
    }

    /**
     * One exchange for the pending browser attempt. A missing or "pending" status, or a network
     * error, keeps the attempt for the next poll; "complete" signs in with the returned ID token.
     */
    private suspend fun completeBrowserGoogleSignIn(attempt: PendingBrowserGoogleAuth): BrowserGoogleCompletionResult {
        try {
            val result = repository.exchangeBrowserGoogleAuth(
                attemptId = attempt.attemptId,
                pollToken = attempt.pollToken,
            )
            // A missing or blank status is treated like "pending".
            when (result.status?.trim()?.lowercase()) {
                null, "", "pending" -> return BrowserGoogleCompletionResult.PENDING
                "complete" -> {
                    // "complete" without an ID token raises an error, which the generic catch
                    // turns into FAILED.
                    val idToken = result.googleIdToken.orEmpty().trim()
                    if (idToken.isEmpty()) {
                        error("Google ID token is missing.")
                    }
                    // The attempt is cleared before signing in, so neither this loop nor a restart
                    // can exchange it twice.
                    pendingBrowserGoogleAuth = null
                    sessionStore.clearBrowserGoogleAuth()
                    updateGoogleLoginState(
                        attempt.role,
                        true,
                        false,
                        null,
                        if (language == Language.ZH) "正在驗證學校帳戶…" else "Verifying school account…",
                    )
                    // The sign-in methods catch their own failures and show them on the login
                    // state, so SUCCESS here means only that the exchange completed.
                    if (attempt.role == UserRole.TEACHER) {
                        signInTeacherWithGoogleIdToken(idToken)
                    } else {
                        signInStudentWithGoogleIdToken(idToken)
                    }
                    return BrowserGoogleCompletionResult.SUCCESS
                }
                else -> error(result.message ?: "Browser Google sign-in failed.")
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: ApiException) {
            // Network errors keep the attempt and retry on the next poll until it expires; other
            // API errors end it.
            if (error.kind == ApiException.Kind.NETWORK) {
                return BrowserGoogleCompletionResult.PENDING
            }
            // Non-network API errors end the attempt and show the message on that role's login
            // screen.
            pendingBrowserGoogleAuth = null
            sessionStore.clearBrowserGoogleAuth()
            updateGoogleLoginState(
                attempt.role,
                false,
                false,
                error.toUserMessage(),
                null,
            )
            return BrowserGoogleCompletionResult.FAILED
        } catch (error: Throwable) {
            pendingBrowserGoogleAuth = null
            sessionStore.clearBrowserGoogleAuth()
            updateGoogleLoginState(
                attempt.role,
                false,
                false,
                error.toUserMessage(),
                null,
            )
            return BrowserGoogleCompletionResult.FAILED
        }
    }

    /**
     * TEACHER updates the teacher login state; every other role updates the student login state.
     */
    private fun updateGoogleLoginState(
        role: UserRole,
        isLoading: Boolean,
        isBrowserAuthActive: Boolean,
        errorMessage: String?,
        helperMessage: String?,
    ) {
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

    /**
     * Called from inside the poll loop too; the loop breaks right after, so cancelling its own job
     * ends nothing still pending.
     */
    private fun clearPendingBrowserGoogleAuth() {
        browserGoogleAuthPollJob?.cancel()
        browserGoogleAuthPollJob = null
        pendingBrowserGoogleAuth = null
        sessionStore.clearBrowserGoogleAuth()
    }

    /**
     * Returns true when an unexpired teacher or student attempt is restored and polling resumed.
     * Expired or unknown-role records are deleted and startup goes on to the normal session
     * checks.
     */
    private fun restorePendingBrowserGoogleAuth(): Boolean {
        val stored = sessionStore.browserGoogleAuth() ?: return false
        if (stored.expiresAtMillis <= System.currentTimeMillis()) {
            sessionStore.clearBrowserGoogleAuth()
            return false
        }
        val restoredRole = when (stored.role) {
            "teacher" -> UserRole.TEACHER
            "student" -> UserRole.STUDENT
            else -> {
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
        selectedRole = restoredRole
        // The login screen for the attempt's role is shown with the browser-active state while
        // polling resumes.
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

    /**
     * Sends the Google ID token to the student auth endpoint and saves the returned token. On
     * success loadStudentData moves to the portal; otherwise the error stays on the student login
     * screen.
     */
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
                appVersion = appVersion,
            )
            // A reply without a token shows the server message or "Missing access token." and
            // stores nothing.
            val accessToken = response.accessToken?.trim().orEmpty()
            if (accessToken.isNotEmpty()) {
                studentAccessToken = accessToken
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
            studentLoginUiState = studentLoginUiState.copy(isLoading = false)
        }
    }

    /**
     * Same exchange for teachers, but it also stores the identity and permissions from the reply
     * before records load.
     */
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
                appVersion = appVersion,
            )
            val accessToken = response.accessToken?.trim().orEmpty()
            if (accessToken.isNotEmpty()) {
                teacherAccessToken = accessToken
                sessionStore.saveTeacherToken(accessToken)
                // Permissions arrive with the sign-in, so permission checks work before any
                // loadTeacherMe call.
                teacherSessionUiState = teacherSessionUiState.copy(
                    identity = response.teacher,
                    permissions = response.permissions,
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
     * Only stores the text; unlike the status and mine-only filters, it does not reload the list.
     */
    fun updateTeacherRecordsQuery(value: String) {
        teacherRecordsUiState = teacherRecordsUiState.copy(query = value)
    }

    fun updateTeacherRecordsStatus(value: String) {
        teacherRecordsUiState = teacherRecordsUiState.copy(statusFilter = value)
        refreshTeacherRecords()
    }

    fun updateTeacherRecordsMineOnly(value: Boolean) {
        teacherRecordsUiState = teacherRecordsUiState.copy(mineOnly = value)
        refreshTeacherRecords()
    }
    fun loadTeacherRecords(showLoading: Boolean) {
        viewModelScope.launch { loadTeacherRecordsInternal(showLoading) }
    }

    /**
     * Always fetches page 1 and replaces the list, using the current filters.
     * navigateToRecords=false keeps the current screen, and the create screen is never replaced by
     * the loading or records screen.
     */
    internal suspend fun loadTeacherRecordsInternal(showLoading: Boolean, navigateToRecords: Boolean = true) {
        val token = teacherAccessToken.trim()
        if (token.isEmpty()) {
            flow = AppFlow.TEACHER_LOGIN
            return
        }
        if (showLoading && flow != AppFlow.TEACHER_CREATE) {
            flow = AppFlow.LOADING
            teacherRecordsUiState = teacherRecordsUiState.copy(isLoading = true, errorMessage = null, successMessage = null)
        }
        try {
            // The filters are read once, so edits made during the request do not mix into this
            // reply.
            val state = teacherRecordsUiState
            val response = repository.teacherRecords(
                token = token,
                query = state.query,
                status = state.statusFilter,
                mineOnly = state.mineOnly,
                language = language.raw,
                page = 1,
                pageSize = RECORDS_PAGE_SIZE
            )
            // A missing hasNext means no more pages, which stops load-more.
            teacherRecordsUiState = teacherRecordsUiState.copy(
                records = response.records.orEmpty(),
                isLoading = false,
                currentPage = response.page ?: 1,
                hasNext = response.hasNext ?: false
            )
            if (navigateToRecords && flow != AppFlow.TEACHER_CREATE) flow = AppFlow.TEACHER_RECORDS
        } catch (e: ApiException) {
            if (e.kind == ApiException.Kind.UNAUTHORIZED) {
                clearTeacherSession()
                flow = AppFlow.TEACHER_LOGIN
            } else {
                teacherRecordsUiState = teacherRecordsUiState.copy(isLoading = false, errorMessage = e.toUserMessage())
                if (navigateToRecords && flow != AppFlow.TEACHER_CREATE) flow = AppFlow.TEACHER_RECORDS
            }
        } catch (e: Throwable) {
            teacherRecordsUiState = teacherRecordsUiState.copy(isLoading = false, errorMessage = e.toUserMessage())
            if (navigateToRecords && flow != AppFlow.TEACHER_CREATE) flow = AppFlow.TEACHER_RECORDS
        }
    }

    fun refreshTeacherRecords() {
        viewModelScope.launch { loadTeacherRecordsInternal(showLoading = false) }
    }

    /**
     * Uses the permissions from sign-in or loadTeacherMe; with none loaded, it returns false.
     */
    fun canCurrentTeacherViewMyClass(): Boolean = teacherSessionUiState.permissions?.hasMyClasses == true

    /**
     * A teacher without class permission is ignored silently.
     */
    fun openTeacherMyClass() {
        viewModelScope.launch {
            if (!canCurrentTeacherViewMyClass()) return@launch
            loadTeacherMyClassInternal(className = null, showLoading = true)
        }
    }

    fun loadTeacherMyClass(className: String?, showLoading: Boolean = false) {
        viewModelScope.launch { loadTeacherMyClassInternal(className = className, showLoading = showLoading) }
    }

    /**
     * A blank selection sends null, asking for the class without naming one.
     */
    fun refreshTeacherMyClass() {
        loadTeacherMyClass(
            className = teacherMyClassUiState.selectedClassName.takeIf { it.isNotBlank() },
            showLoading = false
        )
    }

    private suspend fun loadTeacherMyClassInternal(className: String?, showLoading: Boolean) {
        val token = teacherAccessToken.trim()
        if (token.isEmpty()) {
            flow = AppFlow.TEACHER_LOGIN
            return
        }
        if (showLoading) flow = AppFlow.LOADING
        // The previous class list stays visible while the new one loads.
        teacherMyClassUiState = teacherMyClassUiState.copy(isLoading = true, errorMessage = null)
        try {
            val response = repository.teacherMyClass(
                token = token,
                className = className,
                language = language.raw
            )
            // The whole state is rebuilt from the reply, so selectedClassName comes from the
            // server rather than from the argument, and any old error is dropped.
            teacherMyClassUiState = TeacherMyClassUiState(
                academicYear = response.academicYear,
                classes = response.classes,
                selectedClassName = response.selectedClass.className,
                studentCount = response.studentCount,
                students = response.students,
                isLoading = false
            )
            flow = AppFlow.TEACHER_MY_CLASS
        } catch (e: ApiException) {
            if (e.kind == ApiException.Kind.UNAUTHORIZED) {
                clearTeacherSession()
                flow = AppFlow.TEACHER_LOGIN
            } else {
                teacherMyClassUiState = teacherMyClassUiState.copy(isLoading = false, errorMessage = e.toUserMessage())
                flow = AppFlow.TEACHER_MY_CLASS
            }
        } catch (e: Throwable) {
            teacherMyClassUiState = teacherMyClassUiState.copy(isLoading = false, errorMessage = e.toUserMessage())
            flow = AppFlow.TEACHER_MY_CLASS
        }
    }

    /**
     * A blank student number is ignored. Any return screen other than TEACHER_MY_CLASS is stored
     * as TEACHER_RECORDS.
     */
    fun openTeacherStudentProfile(studentNumber: String, returnTo: AppFlow) {
        val number = studentNumber.trim()
        if (number.isEmpty()) return
        teacherStudentProfileNumber = number
        teacherStudentProfileTermKey = "current"
        teacherStudentProfileReturnFlow = when (returnTo) {
            AppFlow.TEACHER_MY_CLASS -> AppFlow.TEACHER_MY_CLASS
            else -> AppFlow.TEACHER_RECORDS
        }
        // Cleared before the load, so the previous student's data never shows under the new one.
        teacherStudentProfileUiState = StudentUiState()
        flow = AppFlow.TEACHER_STUDENT_PROFILE
        viewModelScope.launch { loadTeacherStudentProfileInternal("current") }
    }

    // Teacher's student profile loading and term selection, the paging of teacher records,
    // and the permission checks for deleting and approving records.

    fun refreshTeacherStudentProfile() {
        viewModelScope.launch {
            loadTeacherStudentProfileInternal(teacherStudentProfileTermKey)
        }
    }

    fun selectTeacherStudentProfileTerm(termKey: String) {
        val selectedTerm = normalizedStudentTermKey(termKey)
        teacherStudentProfileTermKey = selectedTerm
        viewModelScope.launch {
            loadTeacherStudentProfileInternal(selectedTerm)
        }
    }

    fun closeTeacherStudentProfile() {
        flow = teacherStudentProfileReturnFlow
    }

    /**
     * Loads one student's profile for the teacher with the given term. A call while a load is
     * running returns without loading.
     */
    private suspend fun loadTeacherStudentProfileInternal(termKey: String) {
        val token = teacherAccessToken.trim()
        if (token.isEmpty()) {
            flow = AppFlow.TEACHER_LOGIN
            return
        }
        // With no student chosen, there is nothing to load, so it returns to the saved screen.
        if (teacherStudentProfileNumber.isEmpty()) {
            flow = teacherStudentProfileReturnFlow
            return
        }
        if (teacherStudentProfileUiState.isLoading) return
        teacherStudentProfileUiState = teacherStudentProfileUiState.copy(isLoading = true, errorMessage = null)
        try {
            val response = repository.teacherStudentProfile(token, teacherStudentProfileNumber, language.raw, termKey)
            teacherStudentProfileUiState = teacherStudentProfileUiState.copy(
                selectedTermKey = termKey,
                studentName = response.student?.name.orEmpty(),
                className = response.student?.className.orEmpty(),
                classNo = response.student?.no ?: response.student?.studentNumber.orEmpty(),
                studentNumber = response.student?.studentNumber.orEmpty(),
                studentPhotoUrl = response.student?.photoUrl.orEmpty(),
                currentMark = response.conduct?.currentMark.orEmpty(),
                availableTerms = response.scope?.terms.orEmpty(),
                selectedTerm = response.scope?.selectedTerm,
                escalationRows = response.escalation.orEmpty().filter { maxOf(it.recordCount ?: 0, it.warningCount ?: 0) > 0 },
                records = response.recordList().filter { it.isApproved() }.sortByNewestFirst(),
                isLoading = false,
                errorMessage = null,
            )
            flow = AppFlow.TEACHER_STUDENT_PROFILE
        } catch (error: ApiException) {
            if (error.kind == ApiException.Kind.UNAUTHORIZED) {
                clearTeacherSession()
                flow = AppFlow.TEACHER_LOGIN
            } else {
                teacherStudentProfileUiState = teacherStudentProfileUiState.copy(isLoading = false, errorMessage = error.toUserMessage())
                flow = AppFlow.TEACHER_STUDENT_PROFILE
            }
        } catch (error: Throwable) {
            // Cancellation is rethrown rather than shown as a profile error.
            if (error is CancellationException) throw error
            teacherStudentProfileUiState = teacherStudentProfileUiState.copy(isLoading = false, errorMessage = error.toUserMessage())
            flow = AppFlow.TEACHER_STUDENT_PROFILE
        }
    }

    /**
     * Load-more for teacher records: only the last visible record triggers it, and only when
     * hasNext is true and no other load is running.
     */
    fun loadMoreTeacherRecordsIfNeeded(currentRecordId: Int) {
        viewModelScope.launch {
            val token = teacherAccessToken.trim()
            if (token.isEmpty()) return@launch
            val lastVisibleId = teacherRecordsUiState.records.lastOrNull()?.id ?: return@launch
            if (lastVisibleId != currentRecordId ||
                !teacherRecordsUiState.hasNext ||
                teacherRecordsUiState.isLoading ||
                teacherRecordsUiState.isLoadingMore
            ) {
                return@launch
            }

            teacherRecordsUiState = teacherRecordsUiState.copy(isLoadingMore = true)
            try {
                val nextPage = teacherRecordsUiState.currentPage + 1
                val data = repository.teacherRecords(
                    token = token,
                    query = teacherRecordsUiState.query,
                    status = teacherRecordsUiState.statusFilter,
                    mineOnly = teacherRecordsUiState.mineOnly,
                    language = language.raw,
                    page = nextPage,
                    pageSize = RECORDS_PAGE_SIZE,
                )
                // Pages are appended in server order without removing duplicates.
                val mergedRecords = teacherRecordsUiState.records + data.records.orEmpty()
                teacherRecordsUiState = teacherRecordsUiState.copy(
                    records = mergedRecords,
                    isLoadingMore = false,
                    currentPage = data.page ?: nextPage,
                    hasNext = data.hasNext ?: false,
                )
            } catch (error: Throwable) {
                teacherRecordsUiState = teacherRecordsUiState.copy(isLoadingMore = false)
            }
        }
    }

    // Without an explicit flag on the row, special approvers and record admins may delete;
    // other teachers only the records they recorded themselves.
    fun canCurrentTeacherDelete(row: TeacherRecordRow): Boolean {
        // An explicit canDelete on the row takes precedence over the local rules.
        row.canDelete?.let { return it }
        if (teacherSessionUiState.permissions?.isSpecialApprover == true) return true
        if (teacherSessionUiState.permissions?.isRecordAdmin == true) return true
        // Names are compared trimmed and ignoring case, so "ABC" matches " abc "; a blank name on
        // either side never matches.
        val websamsName = teacherSessionUiState.identity?.websamsName.orEmpty().trim()
        val recordedBy = row.recordedBy.orEmpty().trim()
        return websamsName.isNotEmpty() &&
            recordedBy.isNotEmpty() &&
            websamsName.equals(recordedBy, ignoreCase = true)
    }

    /**
     * Any of the three permissions allows approval; with no permissions loaded, it returns false.
     */
    fun canCurrentTeacherApproveRecords(): Boolean {
        val permissions = teacherSessionUiState.permissions
        return permissions?.canApprove == true ||
            permissions?.isSpecialApprover == true ||
            permissions?.isRecordAdmin == true
    }

    /**
     * The server flag wins. Otherwise only an approved record needs approval, and not for special
     * approvers or record admins; a pending record returns false for anyone.
     */
    fun teacherDeleteRequiresApproval(row: TeacherRecordRow): Boolean {
        row.deleteRequiresApproval?.let { return it }
        if (!row.status.orEmpty().equals("approved", ignoreCase = true)) return false
        return teacherSessionUiState.permissions?.isSpecialApprover != true &&
            teacherSessionUiState.permissions?.isRecordAdmin != true
    }

    /**
     * Checks permission, then ignores a second tap on a record already being deleted, so one
     * record never has two requests running.
     */
    fun deleteTeacherRecord(row: TeacherRecordRow) {
        viewModelScope.launch {
            val token = teacherAccessToken.trim()
            if (token.isEmpty()) return@launch
            if (!canCurrentTeacherDelete(row)) {
                teacherRecordsUiState = teacherRecordsUiState.copy(
                    errorMessage = localizedText(
                        en = "You do not have permission to delete this record.",
                        zh = "你沒有權限刪除此紀錄。"
                    )
                )
                return@launch
            }
            if (teacherRecordsUiState.deletingRecordIds.contains(row.id)) return@launch
            teacherRecordsUiState = teacherRecordsUiState.copy(
                deletingRecordIds = teacherRecordsUiState.deletingRecordIds + row.id,
                errorMessage = null,
                successMessage = null
            )
            try {
                // An empty string is sent as the reason.
                val response = repository.teacherDeleteRecord(token, row.id, "")
                val mode = response.mode.orEmpty().lowercase()
                // "deleted" removes the row, "delete_requested" marks it pending, and any other
                // mode leaves the list as it is.
                val updatedRecords = when (mode) {
                    "deleted" -> teacherRecordsUiState.records.filterNot { it.id == row.id }
                    "delete_requested" -> teacherRecordsUiState.records.map { current ->
                        if (current.id == row.id) current.copy(deleteRequestPending = true) else current
                    }
                    else -> teacherRecordsUiState.records
                }
                // A request already pending gets its own wording. Other modes use the server
                // message, or a generic "Action completed." when that is blank or missing.
                val infoMessage = when {
                    mode == "delete_requested" && response.alreadyPending == true ->
                        localizedText(
                            en = "Delete request already submitted and waiting for admin approval.",
                            zh = "刪除申請已提交，正等待管理員批核。"
                        )
                    mode == "delete_requested" ->
                        localizedText(
                            en = "Delete request submitted. Waiting for admin approval.",
                            zh = "已提交刪除申請，等待管理員批核。"
                        )
                    mode == "deleted" ->
                        localizedText(
                            en = "Record deleted.",
                            zh = "紀錄已刪除。"
                        )
                    else -> response.message?.ifBlank {
                        localizedText("Action completed.", "操作已完成。")
                    } ?: localizedText("Action completed.", "操作已完成。")
                }
                teacherRecordsUiState = teacherRecordsUiState.copy(
                    records = updatedRecords,
                    successMessage = infoMessage
                )
            } catch (error: ApiException) {
                if (error.kind == ApiException.Kind.UNAUTHORIZED) {
                    clearTeacherSession()
                    flow = AppFlow.TEACHER_LOGIN
                } else {
                    teacherRecordsUiState = teacherRecordsUiState.copy(errorMessage = error.toUserMessage())
                }
            } catch (error: Throwable) {
                teacherRecordsUiState = teacherRecordsUiState.copy(errorMessage = error.toUserMessage())
            } finally {
                // Runs on every outcome, so the row's delete button is released.
                teacherRecordsUiState = teacherRecordsUiState.copy(
                    deletingRecordIds = teacherRecordsUiState.deletingRecordIds - row.id
                )
            }
        }
    }
    fun updateTeacherApprovalNote(value: String) {
        teacherApprovalUiState = teacherApprovalUiState.copy(approvalNote = value)
    }

    /**
     * Adds the id when absent and removes it when present.
     */
    fun toggleTeacherApprovalSelection(recordId: Int) {
        teacherApprovalUiState = teacherApprovalUiState.copy(
            selectedRecordIds = teacherApprovalUiState.selectedRecordIds.toggle(recordId)
        )
    }

    /**
     * Selects every pending record; pending delete requests are not part of this selection.
     */
    fun selectAllTeacherApprovals() {
        teacherApprovalUiState = teacherApprovalUiState.copy(
            selectedRecordIds = teacherApprovalUiState.pendingRecords.map { it.id }.toSet()
        )
    }

    fun clearTeacherApprovalSelection() {
        teacherApprovalUiState = teacherApprovalUiState.copy(selectedRecordIds = emptySet())
    }
    /**
     * Without approval permission the user stays on records with an error, and no request is sent.
     */
    fun loadTeacherApprovals(showLoading: Boolean) {
        viewModelScope.launch {
            if (!canCurrentTeacherApproveRecords()) {
                teacherRecordsUiState = teacherRecordsUiState.copy(
                    errorMessage = localizedText(
                        en = "You do not have permission to approve records.",
                        zh = "你沒有權限批核紀錄。"
                    )
                )
                flow = AppFlow.TEACHER_RECORDS
            } else {
                loadTeacherApprovalsInternal(showLoading = showLoading)
            }
        }
    }

    // Teacher approval flow: loading pending approvals, bulk-approving the selected records,
    // and approving or rejecting a single record.

    private suspend fun loadTeacherApprovalsInternal(showLoading: Boolean) {
        val token = teacherAccessToken.trim()
        if (token.isEmpty()) {
            flow = AppFlow.TEACHER_LOGIN
            return
        }
        if (showLoading) flow = AppFlow.LOADING
        teacherApprovalUiState = teacherApprovalUiState.copy(
            isLoading = true,
            errorMessage = null,
        )
        try {
            val lang = language.raw
            // Fetches page 1 with a page size of 30.
            val envelope = repository.teacherPendingApprovals(token, lang, 1, 30)
            teacherApprovalUiState = teacherApprovalUiState.copy(
                pendingRecords = envelope.records ?: emptyList(),
                pendingDeleteRequests = envelope.deleteRequests ?: emptyList(),
                isLoading = false,
                currentPage = envelope.page ?: 1,
                hasNext = envelope.hasNext ?: false,
                canApprove = envelope.permissions?.canApprove ?: false,
                canReviewDeleteRequests = envelope.permissions?.canReviewDeleteRequests ?: false,
            )
            // The permissions in the reply replace the session's, so later checks use the newest
            // ones.
            teacherSessionUiState = teacherSessionUiState.copy(
                permissions = envelope.permissions ?: teacherSessionUiState.permissions,
            )
            flow = AppFlow.TEACHER_APPROVAL
        } catch (e: ApiException) {
            if (e.kind == ApiException.Kind.UNAUTHORIZED) {
                clearTeacherSession()
                flow = AppFlow.TEACHER_LOGIN
            } else {
                teacherApprovalUiState = teacherApprovalUiState.copy(
                    isLoading = false,
                    errorMessage = e.toUserMessage(),
                )
                flow = AppFlow.TEACHER_APPROVAL
            }
        } catch (e: Throwable) {
            teacherApprovalUiState = teacherApprovalUiState.copy(
                isLoading = false,
                errorMessage = e.toUserMessage(),
            )
            flow = AppFlow.TEACHER_APPROVAL
        }
    }

    fun refreshTeacherApprovals() {
        viewModelScope.launch {
            loadTeacherApprovalsInternal(showLoading = false)
        }
    }

    fun approveSelectedTeacherRecords() {
        viewModelScope.launch {
            val token = teacherAccessToken.trim()
            if (token.isEmpty()) return@launch
            // Ids are sent sorted, so a selection of {9, 3} sends [3, 9]; an empty selection sends
            // nothing.
            val ids = teacherApprovalUiState.selectedRecordIds.sorted()
            if (ids.isEmpty()) return@launch

            teacherApprovalUiState = teacherApprovalUiState.copy(
                isLoading = true,
                errorMessage = null,
            )
            try {
                // The shared note goes with every selected record.
                repository.teacherApproveBulk(token, ids, teacherApprovalUiState.approvalNote)
                teacherApprovalUiState = teacherApprovalUiState.copy(
                    selectedRecordIds = emptySet(),
                    approvalNote = "",
                    isLoading = false,
                )
                // After success both lists reload: the approvals screen stays, and records refresh
                // without a screen change.
                loadTeacherApprovalsInternal(showLoading = false)
                loadTeacherRecordsInternal(showLoading = false, navigateToRecords = false)
            } catch (e: ApiException) {
                if (e.kind == ApiException.Kind.UNAUTHORIZED) {
                    clearTeacherSession()
                    flow = AppFlow.TEACHER_LOGIN
                } else {
                    teacherApprovalUiState = teacherApprovalUiState.copy(
                        isLoading = false,
                        errorMessage = e.toUserMessage(),
                    )
                }
            } catch (e: Throwable) {
                teacherApprovalUiState = teacherApprovalUiState.copy(
                    isLoading = false,
                    errorMessage = e.toUserMessage(),
                )
            }
        }
    }

    fun approveTeacherRecord(recordId: Int) {
        processTeacherRecord(recordId = recordId, approve = true)
    }

    fun rejectTeacherRecord(recordId: Int) {
        processTeacherRecord(recordId = recordId, approve = false)
    }

    /**
     * Teacher-side action: Approve (delete the record) or Reject (keep the record and
     * clear its delete-request flag) a pending delete request.
     */
    fun reviewTeacherDeleteRequest(deleteRequestId: Int, approve: Boolean) {
        viewModelScope.launch {
            val accessToken = teacherAccessToken.trim()
            if (accessToken.isBlank()) return@launch
            val current = teacherApprovalUiState
            if (deleteRequestId in current.processingDeleteRequestIds) return@launch
            // The record id is looked up before the request, because the request leaves the
            // pending list once it succeeds.
            val reviewedRecordId = current.pendingDeleteRequests
                .firstOrNull { it.id == deleteRequestId }
                ?.record
                ?.id

            // The in-flight id set blocks a second review of the same request while the first one
            // runs.
            teacherApprovalUiState = teacherApprovalUiState.copy(
                processingDeleteRequestIds = teacherApprovalUiState.processingDeleteRequestIds + deleteRequestId,
                errorMessage = null
            )

            try {
                if (approve) {
                    repository.teacherApproveDeleteRequest(
                        accessToken,
                        deleteRequestId,
                        teacherApprovalUiState.approvalNote
                    )
                } else {
                    repository.teacherRejectDeleteRequest(
                        accessToken,
                        deleteRequestId,
                        teacherApprovalUiState.approvalNote
                    )
                }
                // Removed locally instead of reloading; the shared note is cleared for the next
                // action.
                teacherApprovalUiState = teacherApprovalUiState.copy(
                    pendingDeleteRequests = teacherApprovalUiState.pendingDeleteRequests.filterNot { it.id == deleteRequestId },
                    approvalNote = ""
                )
                // Approving removes the record from the teacher list; rejecting only clears its
                // pending flag.
                if (reviewedRecordId != null) {
                    val nextRecords = if (approve) {
                        teacherRecordsUiState.records.filterNot { it.id == reviewedRecordId }
                    } else {
                        teacherRecordsUiState.records.map { record ->
                            if (record.id != reviewedRecordId) record
                            else record.copy(
                                deleteRequestPending = false
                            )
                        }
                    }
                    teacherRecordsUiState = teacherRecordsUiState.copy(
                        records = nextRecords
                    )
                }
            } catch (error: ApiException) {
                if (error.kind == ApiException.Kind.UNAUTHORIZED) {
                    clearTeacherSession()
                    flow = AppFlow.TEACHER_LOGIN
                } else {
                    teacherApprovalUiState = teacherApprovalUiState.copy(
                        errorMessage = error.toUserMessage()
                    )
                }
            } catch (error: Throwable) {
                teacherApprovalUiState = teacherApprovalUiState.copy(
                    errorMessage = error.toUserMessage()
                )
            } finally {
                teacherApprovalUiState = teacherApprovalUiState.copy(
                    processingDeleteRequestIds = teacherApprovalUiState.processingDeleteRequestIds - deleteRequestId
                )
            }
        }
    }

    /**
     * Approves or rejects one record with the shared note, then clears the note and selection and
     * reloads both lists.
     */
    private fun processTeacherRecord(recordId: Int, approve: Boolean) {
        viewModelScope.launch {
            val token = teacherAccessToken.trim()
            if (token.isEmpty()) return@launch
            teacherApprovalUiState = teacherApprovalUiState.copy(isLoading = true, errorMessage = null)
            try {
                val comment = teacherApprovalUiState.approvalNote
                if (approve) {
                    repository.teacherApproveSingle(token, recordId, comment)
                } else {
                    repository.teacherRejectSingle(token, recordId, comment)
                }
                teacherApprovalUiState = teacherApprovalUiState.copy(
                    approvalNote = "",
                    selectedRecordIds = emptySet(),
                    isLoading = false
                )
                loadTeacherApprovalsInternal(showLoading = false)
                loadTeacherRecordsInternal(showLoading = false, navigateToRecords = false)
            } catch (error: ApiException) {
                if (error.kind == ApiException.Kind.UNAUTHORIZED) {
                    clearTeacherSession()
                    flow = AppFlow.TEACHER_LOGIN
                } else {
                    teacherApprovalUiState = teacherApprovalUiState.copy(
                        isLoading = false,
                        errorMessage = error.toUserMessage()
                    )
                }
            } catch (error: Throwable) {
                teacherApprovalUiState = teacherApprovalUiState.copy(
                    isLoading = false,
                    errorMessage = error.toUserMessage()
                )
            }
        }
    }

    /**
     * A fresh form keeps the groups and misconduct rows already loaded, so the picker works while
     * the lookups reload.
     */
    fun openTeacherCreate() {
        viewModelScope.launch {
            teacherCreateUiState = TeacherCreateUiState(
                teachingGroups = teacherCreateUiState.teachingGroups,
                misconductRows = teacherCreateUiState.misconductRows
            )
            flow = AppFlow.TEACHER_CREATE
            loadTeacherCreateLookupsIfNeededInternal()
        }
    }

    /**
     * Reads the token from SessionStore and opens the form without checking the token; the lookup
     * load below goes to login if it is blank.
     */
    fun openTeacherCreateFromLoading() {
        val token = sessionStore.teacherToken().trim()
        if (token.isEmpty()) return
        teacherAccessToken = token
        selectedRole = UserRole.TEACHER
        teacherCreateUiState = TeacherCreateUiState(
            teachingGroups = teacherCreateUiState.teachingGroups,
            misconductRows = teacherCreateUiState.misconductRows
        )
        flow = AppFlow.TEACHER_CREATE
        viewModelScope.launch { loadTeacherCreateLookupsIfNeededInternal() }
    }

    fun backToTeacherRecords() {
        flow = AppFlow.TEACHER_RECORDS
    }

    fun loadTeacherCreateLookupsIfNeeded() {
        viewModelScope.launch {
            loadTeacherCreateLookupsIfNeededInternal()
        }
    }

    /**
     * Loads the misconduct map and teaching groups every time it is called; "IfNeeded" does not
     * skip a reload.
     */
    private suspend fun loadTeacherCreateLookupsIfNeededInternal() {
        val token = teacherAccessToken.trim().takeIf { it.isNotEmpty() } ?: run {
            flow = AppFlow.TEACHER_LOGIN
            return
        }
        teacherCreateUiState = teacherCreateUiState.copy(isLoading = true, errorMessage = null)
        try {
            // Both lookups are fetched in parallel.
            val mapDeferred = viewModelScope.async { repository.teacherMisconductMap(token) }
            val groupsDeferred = viewModelScope.async { repository.teacherTeachingGroups(token) }
            // If the map request fails, its error surfaces at this await, and the groups result is
            // never read.
            val misconducts = mapDeferred.await()
            val groups = groupsDeferred.await()
            teacherCreateUiState = teacherCreateUiState.copy(
                isLoading = false,
                misconductRows = misconducts,
                teachingGroups = groups,
            )
        } catch (e: ApiException) {
            if (e.kind == ApiException.Kind.UNAUTHORIZED) {
                clearTeacherSession()
                flow = AppFlow.TEACHER_LOGIN
            } else {
                teacherCreateUiState = teacherCreateUiState.copy(isLoading = false, errorMessage = e.toUserMessage())
            }
        } catch (e: Throwable) {
            teacherCreateUiState = teacherCreateUiState.copy(isLoading = false, errorMessage = e.toUserMessage())
        }
    }

    /**
     * Only stores the text. Queries under two trimmed characters also drop the previous results.
     */
    fun updateTeacherCreateSearchQuery(value: String) {
        teacherCreateUiState = teacherCreateUiState.copy(
            searchQuery = value,
            searchResults = if (value.trim().length < 2) emptyList() else teacherCreateUiState.searchResults,
            studentSearchError = null,
        )
    }

    fun clearTeacherStudentSearch() {
        teacherCreateUiState = teacherCreateUiState.copy(
            searchQuery = "",
            searchResults = emptyList(),
            isStudentSearchLoading = false,
            studentSearchError = null,
        )
    }

    fun clearTeacherGroupSelection() {
        teacherCreateUiState = teacherCreateUiState.copy(
            selectedGroupName = "",
            groupStudents = emptyList(),
            isGroupStudentsLoading = false,
            groupStudentsError = null,
        )
    }

    /**
     * Under two characters clears the results without a request. Any failure shows in
     * studentSearchError; an UNAUTHORIZED reply here does not end the session.
     */
    fun searchTeacherStudents() {
        viewModelScope.launch {
            val token = teacherAccessToken.trim().takeIf { it.isNotEmpty() } ?: return@launch
            val query = teacherCreateUiState.searchQuery.trim()
            if (query.length < 2) {
                teacherCreateUiState = teacherCreateUiState.copy(searchResults = emptyList(), isStudentSearchLoading = false)
                return@launch
            }
            teacherCreateUiState = teacherCreateUiState.copy(isStudentSearchLoading = true, searchResults = emptyList(), studentSearchError = null)
            try {
                val results = repository.teacherLookupStudents(token, query)
                teacherCreateUiState = teacherCreateUiState.copy(isStudentSearchLoading = false, searchResults = results)
            } catch (e: Throwable) {
                teacherCreateUiState = teacherCreateUiState.copy(isStudentSearchLoading = false, searchResults = emptyList(), studentSearchError = e.toUserMessage())
            }
        }
    }

    /**
     * Shows the chosen group and clears its old students at once, so the previous group's list
     * never shows under the new name.
     */
    fun loadTeacherGroupStudents(subjectName: String) {
        viewModelScope.launch {
            val token = teacherAccessToken.trim().takeIf { it.isNotEmpty() } ?: return@launch
            teacherCreateUiState = teacherCreateUiState.copy(
                selectedGroupName = subjectName,
                isGroupStudentsLoading = true,
                groupStudents = emptyList(),
                groupStudentsError = null,
            )
            try {
                val students = repository.teacherGroupStudents(token, subjectName)
                teacherCreateUiState = teacherCreateUiState.copy(isGroupStudentsLoading = false, groupStudents = students)
            } catch (e: Throwable) {
                teacherCreateUiState = teacherCreateUiState.copy(
                    isGroupStudentsLoading = false,
                    groupStudents = emptyList(),
                    groupStudentsError = e.toUserMessage(),
                )
            }
        }
    }

    fun addTeacherSelectedStudent(student: TeacherStudentOption) {
        // Students are matched by value, so adding the same student twice does nothing.
        if (teacherCreateUiState.selectedStudents.any { it.value == student.value }) return
        teacherCreateUiState = teacherCreateUiState.copy(selectedStudents = teacherCreateUiState.selectedStudents + student)
    }

    fun removeTeacherSelectedStudent(student: TeacherStudentOption) {
        teacherCreateUiState = teacherCreateUiState.copy(
            selectedStudents = teacherCreateUiState.selectedStudents.filterNot { it.value == student.value },
        )
    }

    // region Teacher Create

    fun addAllTeacherGroupStudents() {
        // Adds each group student not yet selected, keeping the existing order first and the
        // group's order after it.
        val selectedValues = teacherCreateUiState.selectedStudents.map { it.value }.toHashSet()
        val merged = teacherCreateUiState.selectedStudents.toMutableList()
        for (option in teacherCreateUiState.groupStudents) {
            if (selectedValues.add(option.value)) {
                merged.add(option)
            }
        }
        teacherCreateUiState = teacherCreateUiState.copy(selectedStudents = merged)
    }

    /**
     * Changing the type clears the category and item, because they belong to the old type.
     */
    fun updateTeacherSelectedTypeKey(value: String) {
        teacherCreateUiState = teacherCreateUiState.copy(
            selectedTypeKey = value,
            selectedCategoryKey = "",
            selectedMisconductId = null,
        )
    }

    fun updateTeacherSelectedCategoryKey(value: String) {
        teacherCreateUiState = teacherCreateUiState.copy(selectedCategoryKey = value, selectedMisconductId = null)
    }

    fun updateTeacherConsequenceToken(value: String) {
        teacherCreateUiState = teacherCreateUiState.copy(consequenceToken = value)
    }

    fun updateTeacherIncidentDateMillis(value: Long) {
        teacherCreateUiState = teacherCreateUiState.copy(incidentDateMillis = value)
    }

    fun updateTeacherRemarks(value: String) {
        teacherCreateUiState = teacherCreateUiState.copy(remarks = value)
    }

    fun selectTeacherMisconduct(row: TeacherMisconductMapRow) {
        // Consequence precedence: defaultPoints, then a non-blank defaultConsequence, then
        // minPoints, where 0 becomes "W". For example defaultPoints 2 gives "2", and minPoints
        // null gives "W". A recordAsCount row always uses "W".
        val consequence = when {
            row.defaultPoints != null -> consequenceTokenForPoints(row.defaultPoints)
            !row.defaultConsequence.isNullOrBlank() -> row.defaultConsequence.trim()
            else -> consequenceTokenForPoints(row.minPoints ?: 0)
        }
        teacherCreateUiState = teacherCreateUiState.copy(
            selectedTypeKey = typeKeyFor(row),
            selectedCategoryKey = categoryKeyFor(row),
            selectedMisconductId = row.id,
            consequenceToken = if (row.recordAsCount == true) WarningConsequenceToken else consequence,
        )
    }

    /**
     * Checks the item, the students and any required remark in turn, each with a localized
     * message, before sending one bulk request.
     */
    fun submitTeacherCreate() {
        viewModelScope.launch {
            val token = teacherAccessToken.trim()
            if (token.isEmpty()) return@launch

            val misconductId = teacherCreateUiState.selectedMisconductId
            if (misconductId == null) {
                teacherCreateUiState = teacherCreateUiState.copy(
                    errorMessage = localizedText("Please select a conduct item.", "請先選擇操行項目。"),
                )
                return@launch
            }

            // Each selected option's value is sent as a student id.
            val registerNumbers = teacherCreateUiState.selectedStudents.map { it.value }
            if (registerNumbers.isEmpty()) {
                teacherCreateUiState = teacherCreateUiState.copy(
                    errorMessage = localizedText("Please select at least one student.", "請至少選擇一位學生。"),
                )
                return@launch
            }

            val selectedRow = teacherCreateSelectedMisconduct()
            if (selectedRow?.remarksRequired == true && teacherCreateUiState.remarks.isBlank()) {
                teacherCreateUiState = teacherCreateUiState.copy(
                    errorMessage = localizedText("Please enter a remark.", "請輸入備註。"),
                )
                return@launch
            }

            teacherCreateUiState = teacherCreateUiState.copy(isSubmitting = true, errorMessage = null, successMessage = null)

            try {
                // The incident date is sent as an ISO local date in the device's time zone.
                val response = repository.teacherCreateBulk(
                    token = token,
                    studentIds = registerNumbers,
                    misconductId = misconductId,
                    consequence = teacherCreateUiState.consequenceToken,
                    incidentDate = formatDateForApi(teacherCreateUiState.incidentDateMillis),
                    remarks = teacherCreateUiState.remarks,
                )

                // At least one created record counts as success, even if the reply also lists
                // errors for other students.
                if ((response.created ?: 0) > 0) {
                    val successMessage = localizedText(
                        "Created ${response.created} record(s).",
                        "已建立 ${response.created} 項紀錄。",
                    )
                    teacherCreateUiState = TeacherCreateUiState(
                        teachingGroups = teacherCreateUiState.teachingGroups,
                        misconductRows = teacherCreateUiState.misconductRows,
                        isSubmitting = false,
                    )
                    // The records screen opens, and the success message is shown there instead of
                    // on the create form.
                    teacherRecordsUiState = teacherRecordsUiState.copy(
                        isLoading = false,
                        errorMessage = null,
                        successMessage = successMessage,
                    )
                    flow = AppFlow.TEACHER_RECORDS

                    // Runs as a child coroutine after the screen switch, reloading the list
                    // without the loading screen.
                    launch { reloadTeacherDataAfterCreate() }
                } else {
                    // Only the first server error is shown; with none, a generic localized
                    // failure.
                    val failure = response.errors?.firstOrNull()
                        ?: localizedText("Create failed.", "建立紀錄失敗。")
                    teacherCreateUiState = teacherCreateUiState.copy(
                        isSubmitting = false,
                        errorMessage = failure,
                    )
                }
            } catch (error: ApiException) {
                if (error.kind == ApiException.Kind.UNAUTHORIZED) {
                    clearTeacherSession()
                    flow = AppFlow.TEACHER_LOGIN
                } else {
                    teacherCreateUiState = teacherCreateUiState.copy(
                        isSubmitting = false,
                        errorMessage = error.toUserMessage(),
                    )
                }
            } catch (error: Throwable) {
                teacherCreateUiState = teacherCreateUiState.copy(
                    isSubmitting = false,
                    errorMessage = error.toUserMessage(),
                )
            }
        }
    }

    private suspend fun reloadTeacherDataAfterCreate() {
        // Passes false for both flags: no loading screen, which would clear the success message,
        // and no switch of screen, as the records screen is already open.
        loadTeacherRecordsInternal(
            showLoading = false,
            navigateToRecords = false
        )
    }

    /**
     * Null when nothing is selected, or when the chosen id is no longer in the loaded rows.
     */
    fun teacherCreateSelectedMisconduct(): TeacherMisconductMapRow? {
        val id = teacherCreateUiState.selectedMisconductId ?: return null
        return teacherCreateUiState.misconductRows.firstOrNull { it.id == id }
    }

    /**
     * Keys have the form "English||Chinese"; localizedLabelFromKey turns them into display text.
     */
    fun teacherCreateTypeKeys(): List<String> {
        return teacherCreateUiState.misconductRows
            .map { typeKeyFor(it) }
            .let(::orderedUnique)
    }

    fun teacherCreateCategoryKeys(): List<String> {
        return teacherCreateRowsForSelectedType()
            .map { categoryKeyFor(it) }
            .let(::orderedUnique)
    }

    /**
     * A blank type means no filter, so every row is returned.
     */
    fun teacherCreateRowsForSelectedType(): List<TeacherMisconductMapRow> {
        val selectedTypeKey = teacherCreateUiState.selectedTypeKey
        if (selectedTypeKey.isBlank()) return teacherCreateUiState.misconductRows

        return teacherCreateUiState.misconductRows.filter { typeKeyFor(it) == selectedTypeKey }
    }

    /**
     * Applies the category filter on top of the type filter, then removes rows that repeat an id.
     */
    fun teacherCreateRowsForSelection(): List<TeacherMisconductMapRow> {
        val filtered = if (teacherCreateUiState.selectedCategoryKey.isBlank()) {
            teacherCreateRowsForSelectedType()
        } else {
            teacherCreateRowsForSelectedType().filter { categoryKeyFor(it) == teacherCreateUiState.selectedCategoryKey }
        }
        return filtered.distinctBy { it.id }
    }

    /**
     * Ordered by quickSelectOrder, rows without one last. Ties are ordered by the conduct item's
     * name in the current language.
     */
    fun teacherCreateQuickSelectionRows(): List<TeacherMisconductMapRow> {
        return teacherCreateUiState.misconductRows
            .filter { it.isQuickSelect == true }
            .sortedWith(
                ThenByMisconductNameComparator<TeacherMisconductMapRow>(
                    QuickSelectOrderComparator<TeacherMisconductMapRow>(),
                    this,
                ),
            )
    }

    /**
     * Lists every allowed point value. min 1 and max 3 give [1, 2, 3]; min 3 and max 1 give [3, 2,
     * 1]; missing bounds count as 0.
     */
    fun teacherCreateAvailableConsequencePoints(): List<Int> {
        val row = teacherCreateSelectedMisconduct() ?: return emptyList()
        val minPoints = row.minPoints ?: 0
        val maxPoints = row.maxPoints ?: 0

        return when {
            minPoints == maxPoints -> listOf(minPoints)
            minPoints < maxPoints -> (minPoints..maxPoints).toList()
            else -> (maxPoints..minPoints).toList().reversed()
        }
    }

    /**
     * Mirrors the checks in submitTeacherCreate and also blocks a second submit while one is
     * running.
     */
    fun teacherCreateCanSubmit(): Boolean {
        val selectedRow = teacherCreateSelectedMisconduct()
        return teacherCreateUiState.selectedStudents.isNotEmpty() &&
            teacherCreateUiState.selectedMisconductId != null &&
            (selectedRow?.remarksRequired != true || teacherCreateUiState.remarks.isNotBlank()) &&
            !teacherCreateUiState.isSubmitting
    }

    fun localizedLabelFromKey(key: String): String {
        // For key "A||B", EN gives "A" and Chinese gives "B"; "A||" gives "A" in both, and a blank
        // key gives "-".
        val parts = key.split("||")
        val en = parts.getOrElse(0) { "" }.trim()
        val zh = parts.getOrElse(1) { "" }.trim()
        return when (language) {
            Language.EN -> en.ifBlank { zh.ifBlank { "-" } }
            else -> zh.ifBlank { en.ifBlank { "-" } }
        }
    }

    // endregion

    fun localizedMisconductName(row: TeacherMisconductMapRow): String {
        // Falls back to the other language's name, then "-", when the preferred one is blank.
        val english = row.misconductName.orEmpty().trim()
        val chinese = row.misconductNameZh.orEmpty().trim()
        return if (language == Language.EN) {
            english.ifBlank { chinese.ifBlank { "-" } }
        } else {
            chinese.ifBlank { english.ifBlank { "-" } }
        }
    }

    /**
     * 0 becomes "W"; any other value is its decimal text, so 5 gives "5".
     */
    fun consequenceTokenForPoints(points: Int): String =
        if (points == 0) WarningConsequenceToken else points.toString()

    fun consequencePointsFromToken(token: String): Int {
        // "w" or " W " returns 0, " 3 " returns 3, and any other non-number also returns 0.
        val normalized = token.trim().uppercase(Locale.ROOT)
        if (normalized == WarningConsequenceToken) return 0
        return token.trim().toIntOrNull() ?: 0
    }

    // Token of the currently selected role; empty when no role is selected.
    private fun getCurrentAppAccessToken(): String =
        when (selectedRole) {
            UserRole.PARENT -> parentAccessToken
            UserRole.STUDENT -> studentAccessToken
            UserRole.TEACHER -> teacherAccessToken
            null -> ""
        }

    /**
     * Loads the message list for the active role's token. With markAllOnSuccess, unread messages
     * are marked read on the server and locally, and school broadcast notifications are cleared
     * once nothing is unread.
     */
    fun loadAppNotifications(showLoading: Boolean = true, markAllOnSuccess: Boolean = false) {
        viewModelScope.launch {
            val token = getCurrentAppAccessToken().trim()
            if (token.isEmpty()) return@launch
            if (showLoading) {
                appNotificationsUiState = appNotificationsUiState.copy(isLoading = true, errorMessage = null)
            }
            try {
                val response = repository.appNotifications(token)
                // The whole state is rebuilt, which also clears any earlier error.
                appNotificationsUiState = AppNotificationsUiState(
                    messages = response.messages.orEmpty(),
                    unreadCount = response.unreadCount ?: 0,
                    isLoading = false
                )
                // Marking all read is a second request; if it fails, the catch shows the error,
                // but the loaded list stays.
                if (markAllOnSuccess && appNotificationsUiState.unreadCount > 0) {
                    repository.markAllAppNotificationsRead(token)
                    val state = appNotificationsUiState
                    appNotificationsUiState = state.copy(
                        messages = state.messages.map { it.copy(isRead = true) },
                        unreadCount = 0
                    )
                }
                if (appNotificationsUiState.unreadCount == 0) {
                    TTCFirebaseMessagingService.clearSchoolBroadcastNotifications(getApplication())
                }
            } catch (e: ApiException) {
                if (e.kind == ApiException.Kind.UNAUTHORIZED) {
                    handleCurrentRoleUnauthorized()
                } else {
                    appNotificationsUiState = appNotificationsUiState.copy(
                        isLoading = false,
                        errorMessage = e.toUserMessage()
                    )
                }
            } catch (e: Throwable) {
                appNotificationsUiState = appNotificationsUiState.copy(
                    isLoading = false,
                    errorMessage = e.toUserMessage()
                )
            }
        }
    }

    fun openAppNotifications() {
        refreshPushNotificationSettings()
        // The loading state shows only when no messages are cached, so reopening keeps the old
        // list visible while it refreshes.
        loadAppNotifications(showLoading = appNotificationsUiState.messages.isEmpty(), markAllOnSuccess = true)
    }

    fun markAppNotificationRead(messageId: Int) {
        viewModelScope.launch {
            val token = getCurrentAppAccessToken().trim()
            if (token.isEmpty()) return@launch
            val current = appNotificationsUiState.messages.firstOrNull { it.id == messageId } ?: return@launch
            // A card tap message opens its history even when already read; a missing event date
            // means today.
            if (current.type == "card_tap") {
                openCardTapFromNotification(
                    studentNumber = current.studentNumber.orEmpty(),
                    date = current.eventDate ?: cardTapToday()
                )
            }
            if (current.isRead) return@launch
            try {
                val response = repository.markAppNotificationRead(token, messageId)
                // Uses the server's copy of the message when returned, otherwise marks the local
                // copy read.
                val updated = response.message ?: current.copy(isRead = true)
                val state = appNotificationsUiState
                val nextMessages = state.messages.map { item ->
                    if (item.id == messageId) updated else item
                }
                // Without a server count, the local count drops by one but never below zero.
                val nextUnread = response.unreadCount ?: (appNotificationsUiState.unreadCount - 1).coerceAtLeast(0)
                appNotificationsUiState = state.copy(
                    messages = nextMessages,
                    unreadCount = nextUnread
                )
                if (appNotificationsUiState.unreadCount == 0) {
                    TTCFirebaseMessagingService.clearSchoolBroadcastNotifications(getApplication())
                }
            } catch (e: Throwable) {
                appNotificationsUiState = appNotificationsUiState.copy(errorMessage = e.toUserMessage())
            }
        }
    }

    fun markAllAppNotificationsRead() {
        viewModelScope.launch {
            val token = getCurrentAppAccessToken().trim()
            if (token.isEmpty()) return@launch
            try {
                repository.markAllAppNotificationsRead(token)
                val state = appNotificationsUiState
                appNotificationsUiState = state.copy(
                    messages = state.messages.map { it.copy(isRead = true) },
                    unreadCount = 0
                )
                TTCFirebaseMessagingService.clearSchoolBroadcastNotifications(getApplication())
            } catch (e: Throwable) {
                appNotificationsUiState = appNotificationsUiState.copy(errorMessage = e.toUserMessage())
            }
        }
    }

    fun loadSchoolCalendar(startYear: Int? = null, month: Int) {
        viewModelScope.launch {
            val token = getCurrentAppAccessToken().trim()
            if (token.isEmpty()) return@launch
            schoolCalendarUiState = schoolCalendarUiState.copy(isLoading = true, errorMessage = null)
            try {
                // startYear may be null; the month is always sent.
                val response = repository.schoolCalendar(token, startYear, month)
                val days = response.days.orEmpty()
                val selected = schoolCalendarUiState.selectedDate
                // ISO date text of the device's today, compared to the day strings in the reply.
                val today = java.time.LocalDate.now().toString()
                // Keep the current selection if still present, otherwise prefer today, then the first day
                val nextSelected = when {
                    days.any { it.date == selected } -> selected
                    days.any { it.date == today } -> today
                    else -> days.firstOrNull()?.date
                }
                schoolCalendarUiState = SchoolCalendarUiState(
                    response = response,
                    selectedDate = nextSelected,
                    isLoading = false,
                )
            } catch (error: ApiException) {
                if (error.kind == ApiException.Kind.UNAUTHORIZED) {
                    handleCurrentRoleUnauthorized()
                } else {
                    schoolCalendarUiState = schoolCalendarUiState.copy(isLoading = false, errorMessage = error.toUserMessage())
                }
            } catch (error: Throwable) {
                schoolCalendarUiState = schoolCalendarUiState.copy(isLoading = false, errorMessage = error.toUserMessage())
            }
        }
    }

    fun selectSchoolCalendarDate(date: String) {
        schoolCalendarUiState = schoolCalendarUiState.copy(selectedDate = date)
    }

    // === Assignment board ===
    fun canCurrentStudentViewAssignmentBoard(): Boolean = studentUiState.className.isNotBlank()
    /**
     * Either board permission allows managing the board; with no permissions loaded, it returns
     * false.
     */
    fun canCurrentTeacherManageAssignmentBoard(): Boolean =
        teacherSessionUiState.permissions?.canManageAssignmentBoard == true ||
            teacherSessionUiState.permissions?.canManageS1AssignmentBoard == true

    /**
     * Choosing a date drops any picked image and messages, then reloads the board for that date.
     */
    fun selectAssignmentBoardDate(date: String) {
        assignmentBoardUiState = assignmentBoardUiState.copy(
            selectedDate = date,
            selectedImageFile = null,
            errorMessage = null,
            successMessage = null,
        )
        loadAssignmentBoard(date = date)
    }

    /**
     * Picking the class already shown does nothing.
     */
    fun selectAssignmentBoardClasscode(classcode: String) {
        if (classcode == assignmentBoardUiState.selectedClasscode) return
        assignmentBoardUiState = assignmentBoardUiState.copy(
            selectedClasscode = classcode,
            selectedImageFile = null,
            errorMessage = null,
            successMessage = null,
        )
        loadAssignmentBoard(classcode = classcode)
    }

    fun selectAssignmentBoardImage(file: File?) {
        assignmentBoardUiState = assignmentBoardUiState.copy(selectedImageFile = file, errorMessage = null, successMessage = null)
    }

    /**
     * Default arguments read the state at call time, so a call without arguments reloads the
     * current date and class.
     */
    fun loadAssignmentBoard(
        date: String = assignmentBoardUiState.selectedDate,
        classcode: String = assignmentBoardUiState.selectedClasscode,
    ) {
        viewModelScope.launch {
            val token = getCurrentAppAccessToken().trim()
            if (token.isEmpty()) return@launch
            assignmentBoardUiState = assignmentBoardUiState.copy(isLoading = true, errorMessage = null, selectedDate = date)
            try {
                val response = repository.assignmentBoard(token, date, classcode)
                // The date and class in the reply replace the requested ones when present.
                assignmentBoardUiState = assignmentBoardUiState.copy(
                    selectedDate = response.assignmentDate ?: date,
                    selectedClasscode = response.classcode ?: classcode,
                    availableClasscodes = response.availableClasscodes.orEmpty(),
                    canUpload = response.canUpload == true,
                    post = response.post,
                    isLoading = false,
                )
            } catch (error: ApiException) {
                if (error.kind == ApiException.Kind.UNAUTHORIZED) {
                    handleCurrentRoleUnauthorized()
                } else {
                    assignmentBoardUiState = assignmentBoardUiState.copy(isLoading = false, errorMessage = error.toUserMessage())
                }
            } catch (error: Throwable) {
                assignmentBoardUiState = assignmentBoardUiState.copy(isLoading = false, errorMessage = error.toUserMessage())
            }
        }
    }

    fun uploadAssignmentBoard() {
        viewModelScope.launch {
            val token = getCurrentAppAccessToken().trim()
            val file = assignmentBoardUiState.selectedImageFile
            val classcode = assignmentBoardUiState.selectedClasscode
            // Needs a token, a picked file, a class and canUpload; otherwise it returns without a
            // message.
            if (token.isEmpty() || file == null || classcode.isBlank() || !assignmentBoardUiState.canUpload) return@launch
            assignmentBoardUiState = assignmentBoardUiState.copy(isUploading = true, errorMessage = null, successMessage = null)
            try {
                val response = repository.uploadAssignmentBoard(token, assignmentBoardUiState.selectedDate, classcode, file)
                assignmentBoardUiState = assignmentBoardUiState.copy(
                    selectedClasscode = response.classcode ?: classcode,
                    availableClasscodes = response.availableClasscodes.orEmpty(),
                    canUpload = response.canUpload == true,
                    post = response.post,
                    selectedImageFile = null,
                    isUploading = false,
                    successMessage = localizedText("Assignment board photo submitted.", "功課板相片已提交。"),
                )
            } catch (error: ApiException) {
                if (error.kind == ApiException.Kind.UNAUTHORIZED) {
                    handleCurrentRoleUnauthorized()
                } else {
                    assignmentBoardUiState = assignmentBoardUiState.copy(isUploading = false, errorMessage = error.toUserMessage())
                }
            } catch (error: Throwable) {
                assignmentBoardUiState = assignmentBoardUiState.copy(isUploading = false, errorMessage = error.toUserMessage())
            }
        }
    }

    /**
     * Loads summons only the first time, when no batches are cached and no load is running.
     */
    fun openTeacherSummons() {
        flow = AppFlow.TEACHER_SUMMONS
        if (teacherSummonUiState.batches.isEmpty() && !teacherSummonUiState.isLoading) {
            loadTeacherSummons(showLoading = true)
        }
    }

    fun backToTeacherSummons() {
        flow = AppFlow.TEACHER_SUMMONS
    }

    fun updateTeacherSummonSearchQuery(value: String) {
        // Queries shorter than two characters drop the previous search results.
        teacherSummonUiState = teacherSummonUiState.copy(
            searchQuery = value,
            searchResults = if (value.trim().length < 2) emptyList() else teacherSummonUiState.searchResults,
            studentSearchError = null
        )
    }

    fun loadTeacherSummons(showLoading: Boolean) {
        viewModelScope.launch { loadTeacherSummonsInternal(showLoading) }
    }

    /**
     * isLoading follows showLoading, so a background reload does not show a spinner.
     */
    private suspend fun loadTeacherSummonsInternal(showLoading: Boolean) {
        val token = teacherAccessToken.trim()
        if (token.isEmpty()) {
            flow = AppFlow.TEACHER_LOGIN
            return
        }
        teacherSummonUiState = teacherSummonUiState.copy(
            isLoading = showLoading,
            errorMessage = null
        )
        try {
            val response = repository.teacherSummons(token)
            teacherSummonUiState = teacherSummonUiState.copy(
                isLoading = false,
                batches = response.results
            )
        } catch (error: ApiException) {
            if (error.kind == ApiException.Kind.UNAUTHORIZED) {
                clearTeacherSession()
                flow = AppFlow.TEACHER_LOGIN
            } else {
                teacherSummonUiState = teacherSummonUiState.copy(
                    isLoading = false,
                    errorMessage = error.toUserMessage()
                )
            }
        } catch (error: Throwable) {
            teacherSummonUiState = teacherSummonUiState.copy(
                isLoading = false,
                errorMessage = error.toUserMessage()
            )
        }
    }

    fun openTeacherSummonCreate() {
        // Starts a fresh form that keeps the loaded lookups and gets a new idempotency key.
        teacherSummonUiState = TeacherSummonUiState(
            batches = teacherSummonUiState.batches,
            options = teacherSummonUiState.options,
            teachingGroups = teacherSummonUiState.teachingGroups,
            submissionId = UUID.randomUUID().toString().lowercase()
        )
        flow = AppFlow.TEACHER_SUMMON_CREATE
        viewModelScope.launch { loadTeacherSummonCreateLookupsInternal() }
    }

    private suspend fun loadTeacherSummonCreateLookupsInternal() {
        val token = teacherAccessToken.trim()
        if (token.isEmpty()) {
            flow = AppFlow.TEACHER_LOGIN
            return
        }
        teacherSummonUiState = teacherSummonUiState.copy(isLoading = true, errorMessage = null)
        try {
            // Options and groups load in parallel; if options fail, their error surfaces first.
            val optionsDeferred = viewModelScope.async { repository.teacherSummonOptions(token) }
            val groupsDeferred = viewModelScope.async { repository.teacherTeachingGroups(token) }
            val options = optionsDeferred.await()
            val groups = groupsDeferred.await()
            // The date defaults to the first school day offered, or empty when none.
            teacherSummonUiState = teacherSummonUiState.copy(
                isLoading = false,
                options = options,
                teachingGroups = groups,
                selectedDate = options.schoolDays.orEmpty().firstOrNull()?.date.orEmpty()
            )
        } catch (error: ApiException) {
            if (error.kind == ApiException.Kind.UNAUTHORIZED) {
                clearTeacherSession()
                flow = AppFlow.TEACHER_LOGIN
            } else {
                teacherSummonUiState = teacherSummonUiState.copy(
                    isLoading = false,
                    errorMessage = error.toUserMessage()
                )
            }
        } catch (error: Throwable) {
            teacherSummonUiState = teacherSummonUiState.copy(
                isLoading = false,
                errorMessage = error.toUserMessage()
            )
        }
    }
    // The teacher summon handlers that search for
    // students, manage the selected and group students, and update the summon form fields.

    fun searchTeacherSummonStudents() {
        // Under two characters, or with no token, nothing happens. Failures go to
        // studentSearchError, and UNAUTHORIZED does not end the session.
        viewModelScope.launch {
            val query = teacherSummonUiState.searchQuery.trim()
            val token = teacherAccessToken.trim()
            if (query.length < 2 || token.isEmpty()) return@launch
            teacherSummonUiState = teacherSummonUiState.copy(isStudentSearchLoading = true, studentSearchError = null)
            runCatching { repository.teacherLookupStudents(token, query) }
                .onSuccess { students -> teacherSummonUiState = teacherSummonUiState.copy(isStudentSearchLoading = false, searchResults = students) }
                .onFailure { error -> teacherSummonUiState = teacherSummonUiState.copy(isStudentSearchLoading = false, searchResults = emptyList(), studentSearchError = error.toUserMessage()) }
        }
    }

    fun clearTeacherSummonStudentLookup() {
        // Clears both the search and any chosen group, so the lookup starts empty.
        teacherSummonUiState = teacherSummonUiState.copy(searchQuery = "", searchResults = emptyList(), studentSearchError = null, selectedGroupName = "", selectedCustomGroupId = null, groupStudents = emptyList(), groupStudentsError = null)
    }

    /**
     * A subject group and a custom group are exclusive, so choosing one clears the other.
     */
    fun loadTeacherSummonGroupStudents(groupKey: String) {
        viewModelScope.launch {
            val token = teacherAccessToken.trim()
            if (token.isEmpty()) return@launch
            teacherSummonUiState = teacherSummonUiState.copy(selectedGroupName = groupKey, selectedCustomGroupId = null, groupStudents = emptyList(), isGroupStudentsLoading = true, groupStudentsError = null)
            runCatching { repository.teacherGroupStudents(token, groupKey) }
                .onSuccess { students -> teacherSummonUiState = teacherSummonUiState.copy(isGroupStudentsLoading = false, groupStudents = students) }
                .onFailure { error -> teacherSummonUiState = teacherSummonUiState.copy(isGroupStudentsLoading = false, groupStudentsError = error.toUserMessage()) }
        }
    }

    fun loadTeacherSummonCustomGroupStudents(groupId: Int) {
        viewModelScope.launch {
            val token = teacherAccessToken.trim()
            if (token.isEmpty()) return@launch
            teacherSummonUiState = teacherSummonUiState.copy(selectedGroupName = "", selectedCustomGroupId = groupId, groupStudents = emptyList(), isGroupStudentsLoading = true, groupStudentsError = null)
            runCatching { repository.teacherSummonCustomGroupStudents(token, groupId) }
                .onSuccess { students -> teacherSummonUiState = teacherSummonUiState.copy(isGroupStudentsLoading = false, groupStudents = students) }
                .onFailure { error -> teacherSummonUiState = teacherSummonUiState.copy(isGroupStudentsLoading = false, groupStudentsError = error.toUserMessage()) }
        }
    }

    fun addTeacherSummonStudent(student: TeacherStudentOption) {
        if (teacherSummonUiState.selectedStudents.any { it.value == student.value }) return
        teacherSummonUiState = teacherSummonUiState.copy(selectedStudents = teacherSummonUiState.selectedStudents + student)
    }

    fun addAllTeacherSummonGroupStudents() {
        val existing = teacherSummonUiState.selectedStudents.map { it.value }.toMutableSet()
        // filter adds each value to the set as it checks it, so a student repeated in the group is
        // added once.
        val additions = teacherSummonUiState.groupStudents.filter { existing.add(it.value) }
        teacherSummonUiState = teacherSummonUiState.copy(selectedStudents = teacherSummonUiState.selectedStudents + additions)
    }

    fun removeTeacherSummonStudent(student: TeacherStudentOption) {
        teacherSummonUiState = teacherSummonUiState.copy(
            selectedStudents = teacherSummonUiState.selectedStudents.filterNot { it.value == student.value },
        )
    }

    fun updateTeacherSummonDate(value: String) {
        // Keeps the chosen timeslot only if it fits the new date. A half-day date drops a slot
        // with availableHalfDay=false, and today's date drops one with availableToday=false.
        val selectedDay = teacherSummonUiState.options?.schoolDays.orEmpty().firstOrNull { it.date == value }
        val selectedTime = teacherSummonUiState.options?.timeslots.orEmpty().firstOrNull { it.code == teacherSummonUiState.selectedTimeslot }
        val timeAvailable = when {
            selectedTime == null -> true
            selectedDay?.isHalfDay == true && selectedTime.availableHalfDay == false -> false
            value == teacherSummonUiState.options?.today && selectedTime.availableToday == false -> false
            else -> true
        }
        teacherSummonUiState = teacherSummonUiState.copy(
            selectedDate = value,
            selectedTimeslot = if (timeAvailable) teacherSummonUiState.selectedTimeslot else "",
        )
    }

    fun updateTeacherSummonTimeslot(value: String) {
        teacherSummonUiState = teacherSummonUiState.copy(selectedTimeslot = value, errorMessage = null)
    }

    fun updateTeacherSummonMeetingTime(value: String) {
        // "Other" keeps the typed meeting time; any other choice clears it.
        teacherSummonUiState = teacherSummonUiState.copy(
            selectedMeetingTime = value,
            otherMeetingTime = if (value == "Other") teacherSummonUiState.otherMeetingTime else "",
            errorMessage = null,
        )
    }

    fun updateTeacherSummonOtherMeetingTime(value: String) {
        teacherSummonUiState = teacherSummonUiState.copy(otherMeetingTime = value, errorMessage = null)
    }

    fun updateTeacherSummonVenue(value: String) {
        // The venue key is lower-case "other", unlike the meeting time's "Other".
        teacherSummonUiState = teacherSummonUiState.copy(
            selectedVenue = value,
            otherVenue = if (value == "other") teacherSummonUiState.otherVenue else "",
            errorMessage = null,
        )
    }

    fun updateTeacherSummonOtherVenue(value: String) {
        teacherSummonUiState = teacherSummonUiState.copy(otherVenue = value, errorMessage = null)
    }

    fun updateTeacherSummonMessage(value: String) {
        // Messages are cut to 2000 characters as typed.
        teacherSummonUiState = teacherSummonUiState.copy(message = value.take(2000), errorMessage = null)
    }

    fun submitTeacherSummon() {
        // Validation uses this snapshot, and the request below is built from the same snapshot.
        val current = teacherSummonUiState
        val selectedStudents = current.selectedStudents
        val date = current.selectedDate
        val timeslot = current.selectedTimeslot
        val meetingTime = current.selectedMeetingTime
        val venue = current.selectedVenue
        val message = current.message
        // Every step must be filled before the extra checks for "Other" time and "other" venue.
        if (
            selectedStudents.isEmpty() ||
            date.isBlank() ||
            timeslot.isBlank() ||
            meetingTime.isBlank() ||
            venue.isBlank() ||
            message.isBlank()
        ) {
            teacherSummonUiState = current.copy(
                errorMessage = localizedText(
                    "Please complete every Summon step.",
                    "請完成所有通傳步驟。",
                ),
            )
            return
        }
        if (meetingTime == "Other" && current.otherMeetingTime.isBlank()) {
            teacherSummonUiState = current.copy(
                errorMessage = localizedText(
                    "Please enter the meeting time.",
                    "請輸入集合時間。",
                ),
            )
            return
        }
        if (venue == "other" && current.otherVenue.isBlank()) {
            teacherSummonUiState = current.copy(
                errorMessage = localizedText(
                    "Please enter the venue.",
                    "請輸入地點。",
                ),
            )
            return
        }

        viewModelScope.launch {
            val token = teacherAccessToken.trim()
            if (token.isEmpty()) return@launch
            // A missing id is made here and kept, so a retry after a failure sends the same one.
            val submissionId = current.submissionId.ifBlank { UUID.randomUUID().toString().lowercase() }
            // The id is stored on the state before the request, so a retry reuses it.
            teacherSummonUiState = teacherSummonUiState.copy(isSubmitting = true, errorMessage = null, submissionId = submissionId)
            runCatching {
                repository.teacherCreateSummon(
                    token = token,
                    body = TeacherSummonCreateRequest(
                        studentIds = selectedStudents.map { it.value },
                        date = date,
                        timeslot = timeslot,
                        meetingTime = meetingTime,
                        otherMeetingTime = current.otherMeetingTime.trim(),
                        venue = venue,
                        otherVenue = current.otherVenue.trim(),
                        message = message.trim(),
                        batchId = submissionId,
                    ),
                )
                // Read after the request, so lookups loaded meanwhile are kept in the new form.
                val previousBatches = teacherSummonUiState.batches
                val previousOptions = teacherSummonUiState.options
                val previousGroups = teacherSummonUiState.teachingGroups
                // A new id is generated for the next form.
                teacherSummonUiState = TeacherSummonUiState(
                    batches = previousBatches,
                    options = previousOptions,
                    teachingGroups = previousGroups,
                    submissionId = UUID.randomUUID().toString().lowercase(),
                    successMessage = localizedText(
                        "Summon submitted.",
                        "通傳已提交。",
                    ),
                )
                // Reloads the batch list before showing it.
                loadTeacherSummonsInternal(showLoading = false)
                flow = AppFlow.TEACHER_SUMMONS
            }.onFailure { error ->
                if (error is ApiException) {
                    if (error.kind == ApiException.Kind.UNAUTHORIZED) {
                        clearTeacherSession()
                        flow = AppFlow.TEACHER_LOGIN
                    } else {
                        teacherSummonUiState = teacherSummonUiState.copy(
                            isSubmitting = false,
                            errorMessage = error.toUserMessage(),
                        )
                    }
                } else {
                    teacherSummonUiState = teacherSummonUiState.copy(
                        isSubmitting = false,
                        errorMessage = error.toUserMessage(),
                    )
                }
            }
        }
    }

    /**
     * Loads tickets and opens the latest unfinished one. Room and emergency options load only when
     * none are cached.
     */
    fun openTeacherSOS() {
        flow = AppFlow.TEACHER_SOS
        loadTeacherSOSTickets(openLatestActive = true)
        if (teacherSOSUiState.rooms.isEmpty() && !teacherSOSUiState.isLoading) {
            loadTeacherSOSOptions()
        }
    }

    fun openTeacherNotifications() {
        flow = AppFlow.TEACHER_NOTIFICATIONS
    }

    fun getTimetableAccessToken(): String {
        // Teachers use their own token; any other role uses the parent or student token, which is
        // empty when no role is set.
        return if (selectedRole == UserRole.TEACHER) teacherAccessToken else currentStudentAccessToken
    }

    /**
     * A stale token from an earlier session is ignored, so only the token in use can end the
     * session.
     */
    fun timetableSessionExpired(token: String) {
        if (token != getTimetableAccessToken()) return
        handleCurrentRoleUnauthorized()
    }

    fun openTeacherTimetable() {
        flow = AppFlow.TEACHER_TIMETABLE
    }

    /**
     * Attendance always uses the teacher token; it is empty when no teacher is signed in.
     */
    fun getAttendanceAccessToken(): String = teacherAccessToken

    fun openTeacherAttendance() {
        flow = AppFlow.TEACHER_ATTENDANCE
    }

    fun openTeacherCalendar() {
        flow = AppFlow.TEACHER_CALENDAR
        // The calendar loads the current month only when nothing is loaded and no load is running.
        if (schoolCalendarUiState.response == null && !schoolCalendarUiState.isLoading) {
            loadSchoolCalendar(month = LocalDate.now().monthValue)
        }
    }

    fun openTeacherAssignmentBoard() {
        // Without board permission the call does nothing.
        if (!canCurrentTeacherManageAssignmentBoard()) return
        flow = AppFlow.TEACHER_ASSIGNMENT_BOARD
        loadAssignmentBoard()
    }

    fun openMessagesFromNotification() {
        pendingOpenRecords = false
        pendingOpenMessages = true
        consumePendingNotificationNavigation()
    }

    fun openRecordsFromNotification() {
        pendingOpenMessages = false
        pendingOpenRecords = true
        consumePendingNotificationNavigation()
    }

    // Applies a pending notification tap once the matching portal screen is showing.
    fun consumePendingNotificationNavigation() {
        // Teachers have no records target, so the records request is just dropped. Parents and
        // students wait until the portal shows.
        if (pendingOpenRecords) {
            // With no role yet, both flags stay set for a later call.
            when (selectedRole ?: return) {
                UserRole.TEACHER -> {
                    pendingOpenRecords = false
                }
                else -> {
                    if (flow == AppFlow.PARENT_STUDENT) {
                        pendingOpenRecords = false
                        selectStudentPortalTab(PortalTab.CONDUCT)
                        refreshStudentData()
                    }
                    // Returns even when the records flag stays set, so a pending messages request
                    // waits for the records one.
                    return
                }
            }
        }
        if (pendingOpenMessages) {
            when (selectedRole ?: return) {
                UserRole.TEACHER -> {
                    // Any teacher screen counts as ready. The login and loading screens wait.
                    if (
                        flow in setOf(
                            AppFlow.TEACHER_RECORDS,
                            AppFlow.TEACHER_MY_CLASS,
                            AppFlow.TEACHER_STUDENT_PROFILE,
                            AppFlow.TEACHER_CREATE,
                            AppFlow.TEACHER_APPROVAL,
                            AppFlow.TEACHER_SUMMONS,
                            AppFlow.TEACHER_SUMMON_CREATE,
                            AppFlow.TEACHER_SOS,
                            AppFlow.TEACHER_ATTENDANCE,
                            AppFlow.TEACHER_CALENDAR,
                            AppFlow.TEACHER_TIMETABLE,
                            AppFlow.TEACHER_NOTIFICATIONS,
                            AppFlow.TEACHER_ASSIGNMENT_BOARD,
                        )
                    ) {
                        pendingOpenMessages = false
                        // Already on notifications, only a reload runs; otherwise the screen
                        // opens.
                        if (flow == AppFlow.TEACHER_NOTIFICATIONS) {
                            openAppNotifications()
                        } else {
                            openTeacherNotifications()
                        }
                    }
                }
                else -> {
                    if (flow == AppFlow.PARENT_STUDENT) {
                        pendingOpenMessages = false
                        // Already on the notifications tab, the list reloads; otherwise the tab is
                        // selected.
                        if (studentUiState.selectedPortalTab == PortalTab.NOTIFICATIONS) {
                            openAppNotifications()
                        } else {
                            selectStudentPortalTab(PortalTab.NOTIFICATIONS)
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads rooms, emergency types, year and recipient. A blank token goes to teacher login.
     */
    fun loadTeacherSOSOptions() {
        viewModelScope.launch {
            val token = teacherAccessToken.trim()
            if (token.isEmpty()) {
                flow = AppFlow.TEACHER_LOGIN
                return@launch
            }
            teacherSOSUiState = teacherSOSUiState.copy(isLoading = true, errorMessage = null)
            try {
                val data = repository.teacherSOSOptions(token)
                val rooms = data.rooms.orEmpty()
                val emergencyTypes = data.emergencyTypes.orEmpty()
                // Keep earlier selections only if they are still offered.
                val selectedRoomId = teacherSOSUiState.selectedRoomId
                    ?.takeIf { selected -> rooms.any { it.id == selected } }
                val selectedEmergency = teacherSOSUiState.selectedEmergencyType
                    ?.takeIf { selected -> emergencyTypes.any { it.key == selected } }
                // An emergency type no longer offered is stored as an empty string rather than
                // null.
                teacherSOSUiState = teacherSOSUiState.copy(
                    isLoading = false,
                    rooms = rooms,
                    emergencyTypes = emergencyTypes,
                    academicYear = data.academicYear.orEmpty(),
                    recipient = data.recipient.orEmpty(),
                    selectedRoomId = selectedRoomId,
                    selectedEmergencyType = selectedEmergency ?: "",
                )
            } catch (e: ApiException) {
                if (e.kind == ApiException.Kind.UNAUTHORIZED) {
                    clearTeacherSession()
                    flow = AppFlow.TEACHER_LOGIN
                } else {
                    teacherSOSUiState = teacherSOSUiState.copy(isLoading = false, errorMessage = e.toUserMessage())
                }
            } catch (throwable: Throwable) {
                teacherSOSUiState = teacherSOSUiState.copy(isLoading = false, errorMessage = throwable.toUserMessage())
            }
        }
    }

    fun updateTeacherSOSRoom(roomId: Int) {
        // Picking a room turns off the other-location mode and clears its text.
        teacherSOSUiState = teacherSOSUiState.copy(selectedRoomId = roomId, isOtherLocation = false, otherLocation = "", errorMessage = null, successMessage = null)
    }

    fun selectTeacherSOSOtherLocation() {
        teacherSOSUiState = teacherSOSUiState.copy(selectedRoomId = null, isOtherLocation = true, errorMessage = null, successMessage = null)
    }

    fun updateTeacherSOSOtherLocation(value: String) {
        teacherSOSUiState = teacherSOSUiState.copy(otherLocation = value, errorMessage = null, successMessage = null)
    }

    fun updateTeacherSOSEmergencyType(type: String) {
        // The student search and selection are kept only for "student_missing"; any other type
        // clears them.
        teacherSOSUiState = teacherSOSUiState.copy(
            selectedEmergencyType = type,
            selectedStudent = if (type == "student_missing") teacherSOSUiState.selectedStudent else null,
            searchQuery = if (type == "student_missing") teacherSOSUiState.searchQuery else "",
            searchResults = if (type == "student_missing") teacherSOSUiState.searchResults else emptyList(),
            errorMessage = null,
            successMessage = null,
        )
    }

    fun updateTeacherSOSRemark(value: String) {
        // Remarks are capped at 1000 characters.
        teacherSOSUiState = teacherSOSUiState.copy(remark = value.take(1000), errorMessage = null, successMessage = null)
    }

    fun updateTeacherSOSSearchQuery(value: String) {
        teacherSOSUiState = teacherSOSUiState.copy(
            searchQuery = value,
            searchResults = if (value.trim().length < 2) emptyList() else teacherSOSUiState.searchResults,
            studentSearchError = null,
        )
    }

    fun searchTeacherSOSStudents() {
        viewModelScope.launch {
            val token = teacherAccessToken.trim()
            val query = teacherSOSUiState.searchQuery.trim()
            if (token.isEmpty() || query.length < 2) return@launch
            teacherSOSUiState = teacherSOSUiState.copy(searchResults = emptyList(), isStudentSearchLoading = true, studentSearchError = null)
            try {
                val students = repository.teacherLookupStudents(token, query)
                // Drop the results if the query changed while the lookup was running.
                if (teacherSOSUiState.searchQuery.trim() == query) {
                    teacherSOSUiState = teacherSOSUiState.copy(isStudentSearchLoading = false, searchResults = students)
                } else {
                    teacherSOSUiState = teacherSOSUiState.copy(isStudentSearchLoading = false)
                }
            } catch (throwable: Throwable) {
                // Search failures go to studentSearchError, not errorMessage, and an UNAUTHORIZED reply here
                // does not end the session.
                teacherSOSUiState = teacherSOSUiState.copy(isStudentSearchLoading = false, searchResults = emptyList(), studentSearchError = throwable.toUserMessage())
            }
        }
    }

    fun selectTeacherSOSStudent(student: TeacherStudentOption?) {
        teacherSOSUiState = teacherSOSUiState.copy(selectedStudent = student, errorMessage = null, successMessage = null)
    }

    // Teacher SOS flows: submit a new request, load the ticket list and open a single ticket.

    fun submitTeacherSOS(audioFile: File?, photoFile: File?) {
        viewModelScope.launch {
            val token = teacherAccessToken.trim()
            val emergencyType = teacherSOSUiState.selectedEmergencyType.trim()
            // canSubmit on the state decides whether the form is complete.
            if (token.isEmpty() || emergencyType.isEmpty() || !teacherSOSUiState.canSubmit) return@launch

            teacherSOSUiState = teacherSOSUiState.copy(isSubmitting = true, errorMessage = null, successMessage = null)
            try {
                // In other-location mode no room id is sent, and otherwise the free-text location
                // is empty.
                val roomId = if (teacherSOSUiState.isOtherLocation) null else teacherSOSUiState.selectedRoomId
                val otherLocation = if (teacherSOSUiState.isOtherLocation) teacherSOSUiState.otherLocation.trim() else ""
                val remark = teacherSOSUiState.remark.trim()
                // A student id is sent only for "student_missing".
                val studentId = if (emergencyType == "student_missing") teacherSOSUiState.selectedStudent?.value else null
                val response = repository.teacherSubmitSOS(
                    token = token,
                    roomId = roomId,
                    otherLocation = otherLocation,
                    emergencyType = emergencyType,
                    remark = remark,
                    studentId = studentId,
                    audioFile = audioFile,
                    photoFile = photoFile,
                )
                val ticket = response.ticket
                // A sent request clears the form; only the loaded reference data is carried over.
                teacherSOSUiState = TeacherSOSUiState(
                    rooms = teacherSOSUiState.rooms,
                    emergencyTypes = teacherSOSUiState.emergencyTypes,
                    academicYear = teacherSOSUiState.academicYear,
                    recipient = response.recipient ?: teacherSOSUiState.recipient,
                    isSubmitting = false,
                    successMessage = response.deliveryWarning.takeIf { it == "email_send_failed" }?.let {
                        // An "email_send_failed" warning replaces the success text with a
                        // call-the-office notice.
                        localizedText(
                            "Ticket saved, but the email alert failed. Please call the General Office now.",
                            "求助已記錄，但電郵通知失敗。請立即致電校務處。",
                        )
                    } ?: response.message ?: localizedText("SOS request sent.", "緊急求助已送出。"),
                    tickets = listOfNotNull(ticket) + teacherSOSUiState.tickets.filter { ticket == null || it.id != ticket.id },
                    activeTicket = ticket,
                    ticketEvents = ticket?.events.orEmpty(),
                )
                // Without a ticket in the reply, the list reloads and opens the newest unfinished
                // ticket.
                if (ticket == null) {
                    loadTeacherSOSTickets(openLatestActive = true)
                }
            } catch (error: ApiException) {
                if (error.kind == ApiException.Kind.UNAUTHORIZED) {
                    clearTeacherSession()
                    flow = AppFlow.TEACHER_LOGIN
                } else {
                    teacherSOSUiState = teacherSOSUiState.copy(isSubmitting = false, errorMessage = error.toUserMessage())
                }
            } catch (error: Throwable) {
                teacherSOSUiState = teacherSOSUiState.copy(isSubmitting = false, errorMessage = error.toUserMessage())
            }
        }
    }

    fun loadTeacherSOSTickets(openLatestActive: Boolean = false) {
        viewModelScope.launch {
            val token = teacherAccessToken.trim()
            if (token.isEmpty()) return@launch
            teacherSOSUiState = teacherSOSUiState.copy(isLoadingTickets = true, ticketErrorMessage = null)
            try {
                val tickets = repository.teacherSOSTickets(token).tickets.orEmpty()
                teacherSOSUiState = teacherSOSUiState.copy(tickets = tickets, isLoadingTickets = false)
                // Opens a ticket only when none is open; the first ticket whose status is not
                // "done" is taken.
                if (openLatestActive && teacherSOSUiState.activeTicket == null) {
                    tickets.firstOrNull { it.status != "done" }?.let { openTeacherSOSTicket(it.id) }
                }
            } catch (error: Throwable) {
                teacherSOSUiState = teacherSOSUiState.copy(isLoadingTickets = false, ticketErrorMessage = error.toUserMessage())
            }
        }
    }

    fun openTeacherSOSTicket(ticketId: Int) {
        viewModelScope.launch {
            val token = teacherAccessToken.trim()
            if (token.isEmpty()) return@launch
            teacherSOSUiState = teacherSOSUiState.copy(isLoadingTickets = true, ticketErrorMessage = null)
            try {
                // A reply without a ticket leaves the state unchanged, and the loading flag stays
                // set.
                val ticket = repository.teacherSOSTicket(token, ticketId).ticket
                if (ticket != null) {
                    teacherSOSUiState = teacherSOSUiState.copy(
                        activeTicket = ticket,
                        ticketEvents = ticket.events.orEmpty(),
                        isLoadingTickets = false,
                    )
                    // Marks read up to the last event in the order the server sent them.
                    markTeacherSOSTicketRead(ticket.id, teacherSOSUiState.ticketEvents.lastOrNull()?.id)
                }
            } catch (error: Throwable) {
                teacherSOSUiState = teacherSOSUiState.copy(isLoadingTickets = false, ticketErrorMessage = error.toUserMessage())
            }
        }
    }

    fun refreshTeacherSOSTicket() {
        val ticket = teacherSOSUiState.activeTicket ?: return
        viewModelScope.launch {
            val token = teacherAccessToken.trim()
            if (token.isEmpty()) return@launch
            // Failures are ignored, and the state is left unchanged.
            runCatching {
                // Only fetch events newer than the latest one already shown
                val afterId = teacherSOSUiState.ticketEvents.maxOfOrNull { it.id } ?: 0
                val response = repository.teacherSOSTicketEvents(token, ticket.id, afterId)
                val newEvents = response.events.orEmpty()
                // The user may have switched tickets during the request, so the reply is dropped
                // if so.
                if (teacherSOSUiState.activeTicket?.id != ticket.id) return@launch
                // New events are merged by id and re-sorted, so one repeated by the server appears
                // once.
                teacherSOSUiState = teacherSOSUiState.copy(
                    activeTicket = response.ticket ?: teacherSOSUiState.activeTicket,
                    ticketEvents = (teacherSOSUiState.ticketEvents + newEvents)
                        .distinctBy { it.id }
                        .sortedWith(RefreshTeacherSOSTicketComparator()),
                    ticketErrorMessage = null
                )
                // Marks read up to the last event after sorting.
                markTeacherSOSTicketRead(ticket.id, teacherSOSUiState.ticketEvents.lastOrNull()?.id)
            }
        }
    }

    fun sendTeacherSOSTicketMessage(body: String, audioFile: File? = null, photoFile: File? = null) {
        val ticket = teacherSOSUiState.activeTicket ?: return
        // An empty message with no attachment is ignored.
        if (body.isBlank() && audioFile == null && photoFile == null) return
        viewModelScope.launch {
            val token = teacherAccessToken.trim()
            if (token.isEmpty()) return@launch
            teacherSOSUiState = teacherSOSUiState.copy(isSendingTicketMessage = true, ticketErrorMessage = null)
            runCatching {
                // A retry for the same ticket reuses the pending key so the message is not duplicated
                val idempotencyKey = pendingSOSTicketMessage?.takeIf { it.first == ticket.id }?.second
                    ?: UUID.randomUUID().toString().also {
                        pendingSOSTicketMessage = ticket.id to it
                    }
                // The body is cut to 1000 characters.
                val response = repository.teacherSOSTicketMessage(token, ticket.id, body.take(1000), idempotencyKey, audioFile, photoFile)
                val event = response.event
                if (event != null) {
                    teacherSOSUiState = teacherSOSUiState.copy(
                        ticketEvents = (teacherSOSUiState.ticketEvents + event).distinctBy { it.id }.sortedWith(SendTeacherSOSTicketMessageComparator())
                    )
                }
                teacherSOSUiState = teacherSOSUiState.copy(isSendingTicketMessage = false)
                // Cleared only on success, so the next message gets a new key.
                pendingSOSTicketMessage = null
                // Pulls in events added by others since the last refresh.
                refreshTeacherSOSTicket()
            }.onFailure { error ->
                teacherSOSUiState = teacherSOSUiState.copy(isSendingTicketMessage = false, ticketErrorMessage = error.toUserMessage())
            }
        }
    }

    fun reopenTeacherSOSTicket() {
        val ticket = teacherSOSUiState.activeTicket ?: return
        viewModelScope.launch {
            val token = teacherAccessToken.trim()
            if (token.isEmpty()) return@launch
            teacherSOSUiState = teacherSOSUiState.copy(isReopening = true, ticketErrorMessage = null)
            runCatching {
                // Uses the reopened ticket's events when returned, then reloads the list so its
                // status matches.
                val response = repository.teacherSOSTicketReopen(token, ticket.id)
                teacherSOSUiState = teacherSOSUiState.copy(
                    activeTicket = response.ticket ?: teacherSOSUiState.activeTicket,
                    ticketEvents = response.ticket?.events ?: teacherSOSUiState.ticketEvents,
                    isReopening = false
                )
                loadTeacherSOSTickets()
            }.onFailure { error ->
                teacherSOSUiState = teacherSOSUiState.copy(isReopening = false, ticketErrorMessage = error.toUserMessage())
            }
        }
    }

    fun startNewTeacherSOS() {
        // Closes the open ticket without touching the form fields, so the new-request form shows.
        teacherSOSUiState = teacherSOSUiState.copy(
            activeTicket = null,
            ticketEvents = emptyList(),
            errorMessage = null
        )
    }

    fun openSOSTicketFromNotification(ticketId: Int) {
        // Ids of zero or below are ignored.
        if (ticketId <= 0) return
        // Before startup has restored the teacher session, the ticket waits for it.
        if (!bootstrapComplete) {
            pendingSOSTicketId = ticketId
            return
        }
        // Opens the SOS screen first, then loads the ticket.
        flow = AppFlow.TEACHER_SOS
        openTeacherSOSTicket(ticketId)
    }

    // Role-based
    // logout, unauthorized-session recovery, SOS ticket read marking and push event observation.

    private fun markTeacherSOSTicketRead(ticketId: Int, eventId: Int?) {
        // Nothing is sent without an event id; errors are ignored.
        val lastReadEventId = eventId ?: return
        viewModelScope.launch {
            runCatching {
                repository.teacherSOSTicketRead(
                    teacherAccessToken.trim(),
                    ticketId,
                    lastReadEventId
                )
            }
        }
    }

    /**
     * Routes an expired token to the right cleanup. With no role, it returns to role selection.
     */
    private fun handleCurrentRoleUnauthorized() {
        when (selectedRole) {
            UserRole.PARENT, UserRole.STUDENT -> handleStudentUnauthorized()
            UserRole.TEACHER -> {
                clearTeacherSession()
                flow = AppFlow.TEACHER_LOGIN
            }
            null -> flow = AppFlow.ROLE_SELECTION
        }
    }

    fun logout() {
        when (flow) {
            // On these screens no role is active, so every stored session is cleared locally
            // without server calls.
            AppFlow.ROLE_SELECTION, AppFlow.LOADING -> {
                clearParentSession()
                clearStudentSession()
                clearTeacherSession()
                selectedRole = null
                flow = AppFlow.ROLE_SELECTION
            }
            AppFlow.PARENT_LOGIN, AppFlow.PARENT_OTP -> logoutParent()
            AppFlow.PARENT_STUDENT -> if (selectedRole == UserRole.STUDENT) logoutStudent() else logoutParent()
            AppFlow.STUDENT_LOGIN -> logoutStudent()
            AppFlow.TEACHER_LOGIN,
            AppFlow.TEACHER_CREATE,
            AppFlow.TEACHER_ASSIGNMENT_BOARD,
            AppFlow.TEACHER_MY_CLASS,
            AppFlow.TEACHER_STUDENT_PROFILE,
            AppFlow.TEACHER_ATTENDANCE,
            AppFlow.TEACHER_SUMMON_CREATE,
            AppFlow.TEACHER_RECORDS,
            AppFlow.TEACHER_SUMMONS,
            AppFlow.TEACHER_NOTIFICATIONS,
            AppFlow.TEACHER_CALENDAR,
            AppFlow.TEACHER_TIMETABLE,
            AppFlow.TEACHER_APPROVAL,
            AppFlow.TEACHER_SOS -> viewModelScope.launch { logoutTeacher() }
        }
    }

    fun logoutParent() {
        viewModelScope.launch {
            val activeToken = parentAccessToken.trim()
            val deviceToken = sessionStore.fcmDeviceToken().trim()
            // Unregisters only when both tokens exist; any failure is ignored, so logout
            // continues.
            if (activeToken.isNotEmpty() && deviceToken.isNotEmpty()) {
                runCatching { repository.unregisterAppDevice(activeToken, deviceToken) }
            }
            // Only the active child is removed; the other linked children stay.
            parentSessions = parentSessions.filterNot { it.token == activeToken }
            sessionStore.saveParentSessions(parentSessions)
            sessionStore.clearActiveParentStudentNumber()
            parentAccessToken = ""
            resetSharedStudentSessionState()
            selectedRole = null
            flow = AppFlow.ROLE_SELECTION
        }
    }

    suspend fun logoutTeacher() {
        val activeToken = teacherAccessToken.trim()
        val deviceToken = sessionStore.fcmDeviceToken().trim()
        // The server calls are made only with a token, and their failures are ignored, so the
        // local session is always cleared.
        if (activeToken.isNotEmpty()) {
            if (deviceToken.isNotEmpty()) {
                runCatching { repository.unregisterAppDevice(activeToken, deviceToken) }
            }
            runCatching { repository.teacherLogout(activeToken) }
        }
        clearTeacherSession()
        selectedRole = null
        flow = AppFlow.ROLE_SELECTION
    }

    fun logoutStudent() {
        viewModelScope.launch {
            // Same pattern as the parent: unregister if possible, then clear locally.
            val activeToken = studentAccessToken.trim()
            val deviceToken = sessionStore.fcmDeviceToken().trim()
            if (activeToken.isNotEmpty() && deviceToken.isNotEmpty()) {
                runCatching { repository.unregisterAppDevice(activeToken, deviceToken) }
            }
            clearStudentSession()
            selectedRole = null
            flow = AppFlow.ROLE_SELECTION
        }
    }

    private fun observePushEvents() {
        viewModelScope.launch {
            // Each push event is handled in turn, for as long as the view model lives.
            PushEventBus.events.collect { event -> handlePushEvent(event) }
        }
    }

    internal suspend fun handlePushEvent(event: PushEvent) {
        when (event) {
            is PushEvent.TokenRefreshed -> {
                // Saves the new push token, then forces registration for every session.
                sessionStore.saveFcmDeviceToken(event.token)
                registerCurrentAppDeviceIfPossible(true)
            }

            // Only acts while a parent or student portal is showing.
            PushEvent.NewRecord -> {
                handleIncomingNewRecordPush()
            }

            PushEvent.CardTap -> {
                // Card taps reload today's feed and the message list without a spinner.
                refreshCardTaps()
                loadAppNotifications(false)
            }

            PushEvent.NewMessage -> {
                loadAppNotifications(false)
            }

            is PushEvent.SOSTicketUpdate -> {
                val currentTicket = teacherSOSUiState.activeTicket
                // A push for the open ticket refreshes its events; any other ticket reloads the
                // list.
                if (currentTicket?.id == event.ticketId) {
                    refreshTeacherSOSTicket()
                } else {
                    loadTeacherSOSTickets()
                }
            }
        }
    }

    /**
     * Saves the choice first, and clears the uploaded fingerprint so the sync below runs.
     * isUpdating blocks a second toggle until it finishes.
     */
    fun setPushNotificationsEnabled(enabled: Boolean) {
        if (pushNotificationSettings.isUpdating) {
            return
        }
        sessionStore.savePushNotificationsEnabled(enabled)
        sessionStore.clearUploadedFcmToken()
        pushNotificationSettings = pushNotificationSettings.copy(
            enabled = enabled,
            isUpdating = true,
            errorMessage = null
        )
        // Stops or allows automatic Firebase token creation to match the choice.
        FirebaseMessaging.getInstance().isAutoInitEnabled = enabled
        if (!enabled) {
            // Turning off removes notifications already shown.
            NotificationManagerCompat.from(getApplication<Application>()).cancelAll()
        }
        viewModelScope.launch {
            applyPushNotificationsEnabled(enabled)
        }
    }

    private suspend fun applyPushNotificationsEnabled(enabled: Boolean) {
        try {
            if (enabled) {
                // Enabling fetches a push token first, so the sync has one to register.
                val token = FirebaseMessaging.getInstance().token.awaitPushTask()
                sessionStore.saveFcmDeviceToken(token)
            }
            val synced = registerCurrentAppDeviceIfPossible(force = true)
            if (!synced) {
                // Raised only to reach the catch, which shows the "saved, reconnect" message.
                throw IllegalStateException("push_sync_pending")
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            pushNotificationSettings = pushNotificationSettings.copy(
                errorMessage = if (language == Language.EN) {
                    "Your choice is saved. Reconnect to finish updating notifications."
                } else {
                    "已儲存你的選擇，重新連線後會完成更新通知設定。"
                },
            )
        } finally {
            // Runs on every exit, so isUpdating is always cleared and the system permission re-read.
            pushNotificationSettings = pushNotificationSettings.copy(
                systemAllowed = NotificationManagerCompat.from(getApplication<Application>()).areNotificationsEnabled(),
                isUpdating = false,
            )
        }
    }

    fun refreshPushNotificationSettings() {
        pushNotificationSettings = pushNotificationSettings.copy(
            cardTapsEnabled = sessionStore.cardTapNotificationsEnabled(),
            enabled = sessionStore.pushNotificationsEnabled(),
            systemAllowed = NotificationManagerCompat.from(getApplication<Application>()).areNotificationsEnabled()
        )
        viewModelScope.launch {
            // Clears the error only when the sync succeeds, which includes the
            // unchanged-fingerprint case.
            if (registerCurrentAppDeviceIfPossible(force = false)) {
                pushNotificationSettings = pushNotificationSettings.copy(errorMessage = null)
            }
        }
    }

    // Suspends until the Play Services task completes.
    @Suppress("UNCHECKED_CAST")
    private suspend fun <T> Task<T>.awaitPushTask(): T = suspendCancellableCoroutine<Any?> { continuation ->
        (this as Task<Any?>).addOnCompleteListener(AwaitPushTaskListener(continuation))
    } as T

    /**
     * The mutex makes concurrent syncs run one at a time, so fingerprint reads and writes never
     * interleave.
     */
    private suspend fun registerCurrentAppDeviceIfPossible(force: Boolean): Boolean =
        pushDeviceSyncMutex.withLock {
            syncCurrentAppDevice(force)
        }
    /**
     * Registers or unregisters the push token for each stored session, then saves a fingerprint of
     * what was sent. An unforced call with the same fingerprint returns true at once. The result
     * is false on any failure other than 401.
     */
    private suspend fun syncCurrentAppDevice(force: Boolean): Boolean {
        var token = sessionStore.fcmDeviceToken().trim()
        var canCollectPushToken = sessionStore.pushNotificationsEnabled() &&
            NotificationManagerCompat.from(getApplication()).areNotificationsEnabled()
        // A token is fetched only when push is on and the system allows notifications.
        if (token.isEmpty() && canCollectPushToken) {
            runCatching {
                token = FirebaseMessaging.getInstance().token.awaitPushTask()
                sessionStore.saveFcmDeviceToken(token)
            }.onFailure { error ->
                if (error is CancellationException || error !is Exception) {
                    throw error
                }
                return false
            }
        }
        val uploadedFingerprint = sessionStore.uploadedFcmToken().trim()
        // One target per linked parent child, plus the saved teacher and student tokens, each
        // labelled by role.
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
            // With nothing stored, the current role's token is used, labelled "current".
            if (getCurrentAppAccessToken().isBlank()) emptyList() else listOf("current" to getCurrentAppAccessToken())
        }
        // Only the labels go into the fingerprint, not the tokens. Targets "teacher" and
        // "parent:7" give "parent:7,teacher".
        val targetFingerprint = sessionTargets.sortedBy { it.first }
            .joinToString(",") { it.first }
        val notificationFingerprint = "$targetFingerprint:$token"
        // Settings may have changed while the push token was being fetched.
        canCollectPushToken = sessionStore.pushNotificationsEnabled() &&
            NotificationManagerCompat.from(getApplication()).areNotificationsEnabled()
        val pushModeFingerprint = if (canCollectPushToken) "on" else "off"
        // With push on, card taps true, targets "parent:7,teacher" and push token T, this is
        // "on:trueparent:7,teacher:T".
        val targetVisibilityFingerprint = "$pushModeFingerprint:${sessionStore.cardTapNotificationsEnabled()}$notificationFingerprint"
        if (!force && uploadedFingerprint == targetVisibilityFingerprint) {
            return true
        }
        var hadError = false
        var registeredAnyTarget = false
        // With no push token there is nothing to register or unregister.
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
                    // A 401 for one session is not counted as an error, so an expired session does
                    // not block the others.
                    if (!(error is ApiException && error.statusCode == 401)) {
                        hadError = true
                    }
                }
            } else {
                // With push off, or notifications blocked by the system, each session unregisters
                // the token instead.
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
        // Push turned off in the app deletes the Firebase token and stops its automatic creation.
        if (!sessionStore.pushNotificationsEnabled()) {
            FirebaseMessaging.getInstance().isAutoInitEnabled = false
            runCatching { FirebaseMessaging.getInstance().deleteToken().awaitPushTask() }
                .onFailure { error ->
                    if (error is CancellationException || error !is Exception) {
                        throw error
                    }
                    hadError = true
                }
        }
        // The fingerprint is saved only after a clean run that registered something, ran with push
        // off, or had no targets. Otherwise it is cleared, so the next sync retries.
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
        // Skipped unless a parent or student portal is showing.
        if (currentStudentAccessToken.isBlank() || flow != AppFlow.PARENT_STUDENT) return
        syncRecordChanges()
    }

    private suspend fun syncRecordChanges() {
        val token = currentStudentAccessToken.trim()
        if (token.isEmpty()) {
            return
        }

        try {
            // Asks only for changes after the last seen id, sending the stored etag when there is
            // one.
            val fetchResult = repository.fetchRecordChanges(
                token,
                sessionStore.lastSeenRecordId(),
                language.raw,
                // A blank stored etag is sent as no etag at all.
                sessionStore.recordChangesEtag().ifBlank { null },
            )

            val etag = fetchResult.etag
            // A new etag is saved. A full reply without one clears the stored etag; a not-modified
            // reply keeps it.
            if (!etag.isNullOrBlank()) {
                sessionStore.saveRecordChangesEtag(etag)
            } else if (!fetchResult.notModified) {
                sessionStore.clearRecordChangesEtag()
            }

            // Not modified means nothing new, so neither the records nor the last seen id change.
            if (fetchResult.notModified) {
                return
            }

            val approvedRecords = fetchResult.records
                .filter { it.isApproved() }

            // Merges by id, so a changed record replaces its old copy, then sorts newest first.
            if (approvedRecords.isNotEmpty()) {
                val mergedRecords = studentUiState.records
                    .associateBy { it.idOrEmpty() }
                    .toMutableMap()
                    .apply {
                        approvedRecords.forEach { record ->
                            put(record.idOrEmpty(), record)
                        }
                    }
                    .values
                    .toList()

                studentUiState = studentUiState.copy(
                    records = mergedRecords.sortByNewestFirst(),
                )
            }

            val maxObservedId = approvedRecords
                .maxOfOrNull { it.idOrEmpty().toLongOrNull() ?: 0L } ?: 0L
            // The last seen id only ever grows. With latestId 40 and a record 42, 42 is saved; if
            // it is not above the stored value, nothing is saved.
            val updatedLastSeenId = maxOf(fetchResult.latestId, maxObservedId)

            if (updatedLastSeenId > sessionStore.lastSeenRecordId()) {
                sessionStore.saveLastSeenRecordId(updatedLastSeenId)
            }
        } catch (error: ApiException) {
            if (error.kind == ApiException.Kind.UNAUTHORIZED) {
                handleStudentUnauthorized()
            }
        } catch (error: Throwable) {
            // Other failures leave the current state unchanged.
        }
    }

    private fun updateRecordSyncBaseline(records: List<ConductRecord>) {
        // Non-numeric ids count as 0, so ids "12", "x" and "40" give 40, and an empty list gives
        // 0.
        val maxId = records.maxOfOrNull { it.idOrEmpty().toLongOrNull() ?: 0L } ?: 0L
        sessionStore.saveLastSeenRecordId(maxId)
        sessionStore.clearRecordChangesEtag()
    }

    private fun clearParentSession() {
        clearOtpResendCooldown()
        parentAccessToken = ""
        parentSessions = emptyList()
        // Clears every parent session from storage, not just the active one.
        sessionStore.clearParentSessionState()
        resetSharedStudentSessionState()
        otpUiState = OtpUiState()
    }

    private fun resetSharedStudentSessionState() {
        // Clears everything tied to one student, so the next session starts blank.
        cardTapFeed = null
        cardTapFeedIdentity = ""
        cardTapHistory = null
        cardTapHistoryDate = null
        currentParentRecordsPage = 1
        canLoadMoreParentRecords = false
        isLoadingMoreParentRecords = false
        studentUiState = StudentUiState("current")
        appNotificationsUiState = AppNotificationsUiState()
        schoolCalendarUiState = SchoolCalendarUiState()
        assignmentBoardUiState = AssignmentBoardUiState()
    }

    private fun clearStudentSession() {
        clearPendingBrowserGoogleAuth()
        // The student token is cleared both in memory and in SessionStore.
        studentAccessToken = ""
        sessionStore.clearStudentSessionState()
        studentLoginUiState = StudentLoginUiState()
        currentParentRecordsPage = 1
        canLoadMoreParentRecords = false
        isLoadingMoreParentRecords = false
        studentUiState = StudentUiState("current")
        appNotificationsUiState = AppNotificationsUiState()
        schoolCalendarUiState = SchoolCalendarUiState()
        assignmentBoardUiState = AssignmentBoardUiState()
    }

    private fun clearTeacherSession() {
        clearPendingBrowserGoogleAuth()
        teacherAccessToken = ""
        sessionStore.clearTeacherToken()
        // Cleared so the next sync re-registers the remaining sessions instead of reusing the old
        // fingerprint.
        sessionStore.clearUploadedFcmToken()
        teacherSessionUiState = TeacherSessionUiState()
        teacherLoginUiState = TeacherLoginUiState()
        teacherRecordsUiState = TeacherRecordsUiState()
        teacherMyClassUiState = TeacherMyClassUiState()
        teacherStudentProfileUiState = StudentUiState()
        teacherStudentProfileNumber = ""
        teacherStudentProfileTermKey = "current"
        teacherStudentProfileReturnFlow = AppFlow.TEACHER_RECORDS
        teacherCreateUiState = TeacherCreateUiState()
        teacherApprovalUiState = TeacherApprovalUiState()
        teacherSummonUiState = TeacherSummonUiState()
        teacherSOSUiState = TeacherSOSUiState()
        pendingSOSTicketMessage = null
        appNotificationsUiState = AppNotificationsUiState()
        schoolCalendarUiState = SchoolCalendarUiState()
        assignmentBoardUiState = AssignmentBoardUiState()
    }

    private suspend fun loadTeacherMe(): Boolean {
        val token = teacherAccessToken.trim()
        if (token.isEmpty()) {
            return false
        }

        return try {
            // The identity and permissions from the reply replace the stored ones.
            val response = repository.teacherMe(token)
            teacherSessionUiState = teacherSessionUiState.copy(
                response.teacher,
                response.permissions,
            )
            true
        } catch (error: Throwable) {
            false
        }
    }

    // On a network error the request is retried once with a page size of at most 40.
    @Throws(ApiException::class)
    private suspend fun fetchParentRecordsWithRecovery(
        token: String,
        lang: String,
        term: String,
        page: Int,
        pageSize: Int,
    ): RecordsResponse {
        return try {
            repository.fetchRecords(
                token,
                lang,
                term,
                page,
                pageSize,
            )
        } catch (error: ApiException) {
            // Non-network errors are rethrown unchanged.
            if (error.kind != ApiException.Kind.NETWORK) {
                throw error
            }

            // The retry sends min(pageSize, 40): 20 stays 20 and 60 becomes 40.
            repository.fetchRecords(
                token,
                lang,
                term,
                page,
                min(pageSize, 40),
            )
        }
    }

    /**
     * "ALL" gives "all"; "" or " Current " give "current"; any other key is trimmed but keeps its
     * case.
     */
    private fun normalizedStudentTermKey(raw: String): String =
        when (raw.trim().lowercase()) {
            "all" -> "all"
            "", "current" -> "current"
            else -> raw.trim()
        }

    private fun maskPhone(phone: String): String {
        val digits = phone.filter(Char::isDigit)
        // Four digits or fewer are returned unmasked.
        if (digits.length <= 4) return digits
        val head = digits.take(2)
        val tail = digits.takeLast(2)
        // Keeps two digits at each end, so "12345678" becomes "12••••78".
        return head + "•".repeat(digits.length - 4) + tail
    }

    // Records with the newest date come first, then higher numeric ids. sortedWith is stable, so
    // ties keep their incoming order.
    private fun List<ConductRecord>.sortByNewestFirst(): List<ConductRecord> =
        sortedWith { first, second -> compareNewestFirst(first, second) }

    /**
     * Browser sign-in attempt held in memory; SessionStore keeps the same fields with the role as
     * text.
     */
    private data class PendingBrowserGoogleAuth(
        val role: UserRole,
        val attemptId: String,
        val pollToken: String,
        val expiresAtMillis: Long
    )

    /**
     * Tells the poll loop whether to stop with a sign-in, wait, or stop with an error.
     */
    private enum class BrowserGoogleCompletionResult { SUCCESS, PENDING, FAILED }

    /**
     * Tries an ISO instant, then an ISO offset date-time, then "yyyy-MM-dd HH:mm:ss" and
     * "yyyy-MM-dd HH:mm", and finally a plain date, all in the device zone. Blank or unmatched
     * text gives null.
     */
    private fun parseDate(raw: String?): Instant? {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return null

        // A return inside runCatching leaves the function; a parse failure just moves on to the
        // next format.
        runCatching { return Instant.parse(value) }
        runCatching { return OffsetDateTime.parse(value).toInstant() }

        val patterns = listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm"
        )
        for (pattern in patterns) {
            try {
                val formatter = DateTimeFormatter.ofPattern(pattern)
                return LocalDateTime.parse(value, formatter)
                    .atZone(ZoneId.systemDefault())
                    .toInstant()
            } catch (e: DateTimeParseException) {
                // Try the next pattern.
            }
        }

        return try {
            LocalDate.parse(value, DateTimeFormatter.ofPattern("yyyy-MM-dd"))
                .atStartOfDay(ZoneId.systemDefault())
                .toInstant()
        } catch (e: DateTimeParseException) {
            null
        }
    }

    private fun compareNewestFirst(a: ConductRecord, b: ConductRecord): Int {
        // Each record's date is the first of approvedAt, createdAt, incidentDate and date that
        // parses.
        val aDate = parseDate(a.approvedAt)
            ?: parseDate(a.createdAt)
            ?: parseDate(a.incidentDate)
            ?: parseDate(a.date)
        val bDate = parseDate(b.approvedAt)
            ?: parseDate(b.createdAt)
            ?: parseDate(b.incidentDate)
            ?: parseDate(b.date)

        // Later dates come first.
        if (aDate != null && bDate != null && aDate != bDate) {
            return bDate.compareTo(aDate)
        }
        // Records with a date sort before records without one.
        if (aDate != null && bDate == null) return -1
        if (aDate == null && bDate != null) return 1

        // Non-numeric ids count as Long.MIN_VALUE, so they sort after numeric ones. With equal
        // dates, id "12" comes before "7".
        val aIdLong = a.idOrEmpty().toLongOrNull() ?: Long.MIN_VALUE
        val bIdLong = b.idOrEmpty().toLongOrNull() ?: Long.MIN_VALUE
        // Equal numbers, such as two non-numeric ids, fall back to comparing the id text in
        // reverse.
        return when {
            aIdLong != bIdLong -> bIdLong.compareTo(aIdLong)
            else -> b.idOrEmpty().compareTo(a.idOrEmpty())
        }
    }

    /**
     * API errors are shown with their own message, without any prefix.
     */
    private fun ApiException.toUserMessage(): String = message

    private fun firstTypeKey(rows: List<TeacherMisconductMapRow>): String {
        return rows
            .sortedBy { row ->
                TeacherViolationCatalog.severityRank(
                    TeacherViolationCatalog.normalizeSeverity(null, row.typeName.orEmpty())
                )
            }
            .firstOrNull()
            ?.let { typeKeyFor(it) }
            .orEmpty()
    }

    /**
     * The type key has the form "English||Chinese", using empty text for a missing part.
     */
    private fun typeKeyFor(row: TeacherMisconductMapRow): String =
        "${row.typeName.orEmpty()}||${row.typeNameZh.orEmpty()}"

    private fun categoryKeyFor(row: TeacherMisconductMapRow): String =
        "${row.category.orEmpty()}||${row.categoryZh.orEmpty()}"

    /**
     * Trims each value, drops blanks, and keeps the first time each value is seen, so ["a", " a",
     * ""] gives ["a"].
     */
    private fun orderedUnique(values: List<String>): List<String> {
        val seen = HashSet<String>()
        val result = ArrayList<String>()
        values.forEach { raw ->
            val value = raw.trim()
            if (value.isNotEmpty() && seen.add(value)) {
                result += value
            }
        }
        return result
    }

    private fun formatDateForApi(timeMillis: Long): String {
        // The local date in the device's zone, as ISO text "yyyy-MM-dd".
        return Instant.ofEpochMilli(timeMillis)
            .atZone(ZoneId.systemDefault())
            .toLocalDate()
            .format(DateTimeFormatter.ISO_LOCAL_DATE)
    }

    /**
     * Any language other than EN gets the Chinese text.
     */
    private fun localizedText(en: String, zh: String): String = if (language == Language.EN) en else zh

    private fun localizedEcaActionMessage(response: ParentEcaEnrollmentActionResponse, fallback: String): String {
        // English uses messageEn, then the trimmed message, then the fallback.
        return if (language == Language.EN) {
            response.messageEn?.takeIf { it.isNotBlank() } ?: response.message?.trim()?.takeIf { it.isNotBlank() } ?: fallback
        } else {
            // Chinese uses messageZh, then the general message translated by
            // localizedLegacyEcaError, then the fallback.
            response.messageZh?.takeIf { it.isNotBlank() }
                ?: response.message?.trim()?.takeIf { it.isNotBlank() }?.let(::localizedLegacyEcaError)
                ?: fallback
        }
    }

    private fun localizedLegacyEcaError(message: String): String {
        // Translates known English ECA messages. An unknown message gets a generic Chinese "could
        // not complete" text.
        if (language == Language.EN) return message
        val normalized = message.trim()
        return when {
            normalized.contains("You can enroll in at most") -> {
                // Takes the first number in the message; with none, the limit is shown as 3.
                val limit = Regex("\\d+").find(normalized)?.value ?: "3"
                "最多只可報名 $limit 項一般課外活動。"
            }
            normalized.startsWith("You are already enrolled in ") ->
                normalized.replaceFirst("You are already enrolled in ", "你已報名 ")
            normalized.startsWith("Enrolled in ") ->
                normalized.replaceFirst("Enrolled in ", "已報名 ")
                    .replace(" Saved with clash override.", "（已按指示保留時間衝突）。")
            normalized.startsWith("Unenrolled from ") ->
                normalized.replaceFirst("Unenrolled from ", "已取消報名 ")
            // Translates the clash labels, the weekday codes and the list commas one by one.
            normalized.contains("Time clash detected on:") -> {
                var localized = normalized
                    .replace("Time clash detected on:", "偵測到時間衝突：")
                    .replace("You can still proceed if needed.", "如有需要，你仍可繼續。")
                mapOf(
                    "MON" to "星期一",
                    "TUE" to "星期二",
                    "WED" to "星期三",
                    "THU" to "星期四",
                    "FRI" to "星期五",
                    "SAT" to "星期六",
                    "SUN" to "星期日"
                ).forEach { (en, zh) ->
                    localized = localized.replace(en, zh)
                }
                localized.replace(", ", "、")
            }
            normalized.contains("Application period is closed") ->
                "報名時段已結束。你仍可查看已報名項目，但暫時不能更改。"
            normalized.contains("is full") ->
                "所選課外活動名額已滿。"
            normalized.contains("pre-selected by the school") ->
                "此課外活動由學校預先安排，不能自行取消報名。"
            normalized.contains("not available for your self-enrollment profile") ->
                "此課外活動不適用於你的自行報名資格。"
            normalized.contains("external music / sports training exemption") ->
                "請先提交校外音樂／體育訓練豁免聲明，然後才報名。"
            normalized.startsWith("S.1 rule:") ->
                "中一學生須參加最少一項音樂課外活動（M*）。"
            normalized.startsWith("S.2 rule:") ->
                "中二學生須參加最少一項音樂（M*）或體育（S*）課外活動。"
            normalized.startsWith("S.3 rule:") ->
                "中三學生須參加最少一項課外活動。"
            normalized.contains("Too many requests") ->
                "操作太頻密，請稍後再試。"
            normalized.contains("Missing ECA ID") ->
                "未有提供課外活動項目。"
            normalized.contains("Missing enrollment ID") ->
                "未有提供報名紀錄。"
            normalized.contains("Unsupported action") ->
                "不支援此操作。"
            else -> "操作未能完成，請稍後再試。"
        }
    }

    private fun Throwable.toUserMessage(): String {
        // Non-API errors show their localized message, or "Unexpected error" when there is none.
        return when (this) {
            is ApiException -> toUserMessage()
            else -> localizedMessage ?: "Unexpected error"
        }
    }

    private fun Set<Int>.toggle(value: Int): Set<Int> {
        // Returns a new set; the original is not changed.
        return if (contains(value)) this - value else this + value
    }
    /**
     * Builds AppViewModel with the given repository and session store, because the default factory
     * cannot pass them.
     */
    class Factory(
        private val application: Application,
        private val repository: TtcRepository,
        private val sessionStore: SessionStore
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Any other view model class is refused with IllegalArgumentException.
            @Suppress("UNCHECKED_CAST")
            if (modelClass.isAssignableFrom(AppViewModel::class.java)) {
                return AppViewModel(application, repository, sessionStore) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }
}
