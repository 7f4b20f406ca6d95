package hk.edu.alrolio.adminplatform

import android.app.Application
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import hk.edu.alrolio.adminplatform.data.SessionStore
import hk.edu.alrolio.adminplatform.data.TtcRepository
import hk.edu.alrolio.adminplatform.data.model.CardTapFeed
import hk.edu.alrolio.adminplatform.push.PushNotificationSettingsState
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class AppViewModel(
    application: Application,
    private val repository: TtcRepository,
    private val sessionStore: SessionStore,
) : AndroidViewModel(application) {
    // region properties
    var flow by mutableStateOf(AppFlow.LOADING)
        private set

        var language by mutableStateOf(sessionStore.language())
            private set

        var selectedRole by mutableStateOf<UserRole?>(null)
            private set

        var parentSessions by mutableStateOf(sessionStore.parentSessions())
            private set

        var loginUiState by mutableStateOf(LoginUiState())
            private set

        var otpUiState by mutableStateOf(OtpUiState())
            private set

        /**
         * The selected term is restored from the session store, so it survives restarts.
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

        var pushNotificationSettings by mutableStateOf(
            PushNotificationSettingsState(
                cardTapEnabled = sessionStore.cardTapNotificationsEnabled(),
                deviceEnabled = sessionStore.pushNotificationsEnabled(),
                systemEnabled = NotificationManagerCompat.from(application).areNotificationsEnabled(),
            ),
        )
            private set

        var cardTapFeed by mutableStateOf<CardTapFeed?>(null)
            private set

        var cardTapFeedIdentity by mutableStateOf("")
            private set

        var cardTapHistory by mutableStateOf<CardTapFeed?>(null)
            private set

        var cardTapHistoryError by mutableStateOf(false)
            private set

        var cardTapHistoryDate by mutableStateOf<String?>(null)
            private set

        private val cardTapRequests = mutableSetOf<Pair<String, String>>()
        private val pushDeviceSyncMutex = Mutex()

    var schoolCalendarUiState by mutableStateOf(SchoolCalendarUiState())
    var teacherSOSUiState by mutableStateOf(TeacherSOSUiState())
    var assignmentBoardUiState by mutableStateOf(AssignmentBoardUiState())

    private var parentAccessToken = ""
    private var studentAccessToken = ""
    private var teacherAccessToken = ""
    private var teacherStudentProfileNumber = ""
    /**
     * "current" is the default term key until a teacher opens a specific term.
     */
    private var teacherStudentProfileTermKey = "current"
    private var teacherStudentProfileReturnFlow = AppFlow.TEACHER_RECORDS
    private val parentRecordsPageSize = 20
    /**
     * After an OTP is sent, resending is held back for 60 seconds.
     */
    private val otpResendCooldownDurationSeconds = 60
    private var pendingOpenRecords = false
    private var pendingOpenMessages = false
    private var canLoadMoreParentRecords = false
    private var isLoadingMoreParentRecords = false
    private var otpResendCooldownJob: Job? = null
    private var browserGoogleAuthPollJob: Job? = null
    private var pendingBrowserGoogleAuth: PendingBrowserGoogleAuth? = null

    // endregion

    // region SUPPORT MESSAGE
    private var pendingSOSTicketMessage: Pair<Int, String>? = null
    /**
     * Parent record pages are 1-based and fetched parentRecordsPageSize (20) at a time.
     */
    private var currentParentRecordsPage = 1
    /**
     * Falls back to BuildConfig.VERSION_NAME when the package lookup throws or reports no version
     * name.
     */
    private val appVersion: String by lazy {
        runCatching {
            val packageInfo = getApplication<Application>().packageManager
                .getPackageInfo(getApplication<Application>().packageName, 0)
            packageInfo.versionName ?: BuildConfig.VERSION_NAME
        }.getOrDefault(BuildConfig.VERSION_NAME)
    }
    /**
     * A null, blank or failing ANDROID_ID lookup all become "unknown", so this value is never
     * empty.
     */
    private val deviceId: String by lazy {
        runCatching {
            Settings.Secure.getString(
                getApplication<Application>().contentResolver,
                Settings.Secure.ANDROID_ID,
            )
        }.getOrNull().orEmpty().ifBlank { "unknown" }
    }
    private var pendingCardTap: Pair<String, String>? = null
    private var bootstrapComplete = false

    init {
        observePushEvents()
        viewModelScope.launch {
            // The finally block runs even if bootstrap() throws, so startup is still marked
            // complete and a queued card tap is still replayed after a failed start.
            try {
                bootstrap()
            } finally {
                // A card tap opened from a notification before startup finished is handled now.
                bootstrapComplete = true
                pendingCardTap?.let { (studentNumber, date) ->
                    pendingCardTap = null
                    openCardTapFromNotification(studentNumber, date)
                }
            }
        }
    }

    // region ROLE
    fun getCardTapIdentity(): String {
        // Only parent and student sessions have a card tap identity, and it is the current access
        // token; teachers and a null role get an empty string.
        return if (selectedRole in setOf(UserRole.PARENT, UserRole.STUDENT)) {
            getCurrentAppAccessToken()
        } else {
            ""
        }
    }

    // endregion

    // endregion
}
