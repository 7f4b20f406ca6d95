package hk.edu.alrolio.adminplatform

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import hk.edu.alrolio.adminplatform.data.TtcRepository
import hk.edu.alrolio.adminplatform.data.model.TeacherMisconductMapRow
import hk.edu.alrolio.adminplatform.data.model.cardTapToday
import hk.edu.alrolio.adminplatform.data.network.ApiException
import hk.edu.alrolio.adminplatform.push.TTCFirebaseMessagingService
import java.util.Locale
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var repository: TtcRepository
    private var parentAccessToken: String = ""
    private var studentAccessToken: String = ""
    private var teacherAccessToken: String = ""

    fun localizedMisconductName(row: TeacherMisconductMapRow): String {
        val english = row.misconductName.orEmpty().trim()
        val chinese = row.misconductNameZh.orEmpty().trim()
        // Each language falls back to the other when blank, and to "-" when both are blank.
        return if (getLanguage() == Language.EN) {
            english.ifBlank { chinese.ifBlank { "-" } }
        } else {
            chinese.ifBlank { english.ifBlank { "-" } }
        }
    }

    /**
     * Zero points are shown as "W". consequencePointsFromToken maps "W" back to 0, so the two
     * round-trip.
     */
    fun consequenceTokenForPoints(points: Int): String =
        if (points == 0) "W" else points.toString()

    fun consequencePointsFromToken(token: String): Int {
        val normalized = token.trim().uppercase(Locale.ROOT)
        if (normalized == "W") return 0
        // Non-numeric text parses to 0, the same as "W". So " 3 " gives 3, "w" gives 0, and "abc"
        // gives 0.
        return token.trim().toIntOrNull() ?: 0
    }

    // Token of the currently selected role; empty when no role is selected.
    private fun getCurrentAppAccessToken(): String =
        when (getSelectedRole()) {
            UserRole.PARENT -> parentAccessToken
            UserRole.STUDENT -> studentAccessToken
            UserRole.TEACHER -> teacherAccessToken
            null -> ""
        }

    fun loadAppNotifications(showLoading: Boolean = true, markAllOnSuccess: Boolean = false) {
        viewModelScope.launch {
            val token = getCurrentAppAccessToken().trim()
            // With no token, no request is made and the state is left untouched.
            if (token.isEmpty()) return@launch
            if (showLoading) {
                setAppNotificationsUiState(getAppNotificationsUiState().copy(loading = true, error = null))
            }
            try {
                val response = repository.appNotifications(token)
                setAppNotificationsUiState(
                    AppNotificationsUiState(
                        messages = response.messages.orEmpty(),
                        unreadCount = response.unreadCount ?: 0,
                        loading = false
                    )
                )
                // This re-reads state just set, so it tests the server's unread count. The
                // mark-all call is skipped when nothing is unread.
                if (markAllOnSuccess && getAppNotificationsUiState().unreadCount > 0) {
                    repository.markAllAppNotificationsRead(token)
                    val state = getAppNotificationsUiState()
                    setAppNotificationsUiState(
                        state.copy(
                            messages = state.messages.map { it.copy(isRead = true) },
                            unreadCount = 0
                        )
                    )
                }
                // System tray broadcasts are cleared only once nothing is unread, whether by the
                // server count or after mark-all.
                if (getAppNotificationsUiState().unreadCount == 0) {
                    TTCFirebaseMessagingService.clearSchoolBroadcastNotifications(getApplication())
                }
            } catch (e: ApiException) {
                // An unauthorized response goes to the role handler instead of setting an error
                // message.
                if (e.kind == ApiException.Kind.UNAUTHORIZED) {
                    handleCurrentRoleUnauthorized()
                } else {
                    setAppNotificationsUiState(
                        getAppNotificationsUiState().copy(
                            loading = false,
                            error = e.toUserMessage()
                        )
                    )
                }
            } catch (e: Throwable) {
                setAppNotificationsUiState(
                    getAppNotificationsUiState().copy(
                        loading = false,
                        error = e.toUserMessage()
                    )
                )
            }
        }
    }

    fun openAppNotifications() {
        refreshPushNotificationSettings()
        // The spinner shows only when no messages are cached, so reopening refreshes silently over
        // the existing list.
        loadAppNotifications(showLoading = getAppNotificationsUiState().messages.isEmpty(), markAllOnSuccess = true)
    }

    fun markAppNotificationRead(messageId: Int) {
        viewModelScope.launch {
            val token = getCurrentAppAccessToken().trim()
            if (token.isEmpty()) return@launch
            val current = getAppNotificationsUiState().messages.firstOrNull { it.id == messageId } ?: return@launch
            // The card-tap view opens before the read check below, so tapping an already-read
            // card-tap message still opens it. Without an event date it falls back to today.
            if (current.type == "card_tap") {
                openCardTapFromNotification(
                    studentNumber = current.studentNumber.orEmpty(),
                    date = current.eventDate ?: cardTapToday()
                )
            }
            if (current.isRead) return@launch
            try {
                val response = repository.markAppNotificationRead(token, messageId)
                // The server's copy of the message is preferred. Otherwise the local copy is
                // marked read.
                val updated = response.message ?: current.copy(isRead = true)
                val state = getAppNotificationsUiState()
                val nextMessages = state.messages.map { item ->
                    if (item.id == messageId) updated else item
                }
                // The server's count is preferred. Without it, the local count drops by one and is
                // floored at 0, so 0 stays 0.
                val nextUnread = response.unreadCount ?: (getAppNotificationsUiState().unreadCount - 1).coerceAtLeast(0)
                setAppNotificationsUiState(
                    state.copy(
                        messages = nextMessages,
                        unreadCount = nextUnread
                    )
                )
                if (getAppNotificationsUiState().unreadCount == 0) {
                    TTCFirebaseMessagingService.clearSchoolBroadcastNotifications(getApplication())
                }
            } catch (e: Throwable) {
                setAppNotificationsUiState(getAppNotificationsUiState().copy(error = e.toUserMessage()))
            }
        }
    }

    fun markAllAppNotificationsRead() {
        viewModelScope.launch {
            val token = getCurrentAppAccessToken().trim()
            if (token.isEmpty()) return@launch
            try {
                repository.markAllAppNotificationsRead(token)
                val state = getAppNotificationsUiState()
                setAppNotificationsUiState(
                    state.copy(
                        messages = state.messages.map { it.copy(isRead = true) },
                        unreadCount = 0
                    )
                )
                // Mark-all always ends with zero unread, so tray broadcasts are cleared
                // unconditionally.
                TTCFirebaseMessagingService.clearSchoolBroadcastNotifications(getApplication())
            } catch (e: Throwable) {
                setAppNotificationsUiState(getAppNotificationsUiState().copy(error = e.toUserMessage()))
            }
        }
    }

}
