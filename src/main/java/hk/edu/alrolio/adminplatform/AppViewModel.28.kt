package hk.edu.alrolio.adminplatform

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import hk.edu.alrolio.adminplatform.data.PushEventBus
import hk.edu.alrolio.adminplatform.data.SessionStore
import hk.edu.alrolio.adminplatform.data.TtcRepository
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

// This file is an excerpt of AppViewModel. It shows the part that handles role-based
// logout, unauthorized-session recovery, SOS ticket read marking and push event observation.
// Members used here but declared in other parts of the class:
//   var flow: AppFlow (private set)
//   var selectedRole: UserRole? (private set)
//   var parentSessions: List<StoredParentSession> (private set)
//   private fun handleStudentUnauthorized()
//   private fun clearParentSession()
//   private fun resetSharedStudentSessionState()
//   private fun clearStudentSession()
//   private fun clearTeacherSession()
class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = TtcRepository(application.applicationContext)
    private val sessionStore = SessionStore(application)

    private var parentAccessToken: String = ""
    private var studentAccessToken: String = ""
    private var teacherAccessToken: String = ""
    private fun markTeacherSOSTicketRead(ticketId: Int, eventId: Int?) {
        // Without an event id nothing is sent. Request failures are swallowed.
        val event = eventId ?: return
        viewModelScope.launch {
            runCatching {
                repository.teacherSOSTicketRead(
                    teacherAccessToken.trim(),
                    ticketId,
                    event
                )
            }
        }
    }

    private fun handleCurrentRoleUnauthorized() {
        when (selectedRole) {
            // Parents and students share one recovery path.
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
            // No role-specific session applies here, so all three are cleared.
            AppFlow.ROLE_SELECTION, AppFlow.LOADING -> {
                clearParentSession()
                clearStudentSession()
                clearTeacherSession()
                selectedRole = null
                flow = AppFlow.ROLE_SELECTION
            }
            AppFlow.PARENT_LOGIN, AppFlow.PARENT_OTP -> logoutParent()
            // PARENT_STUDENT is shared by both roles, so the selected role decides which session
            // ends.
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
            // The token is read before it is cleared, because unregistering the device needs it.
            val activeToken = parentAccessToken.trim()
            val deviceToken = sessionStore.fcmDeviceToken().trim()
            if (activeToken.isNotEmpty() && deviceToken.isNotEmpty()) {
                // A failed unregister is ignored so that logout always finishes locally.
                runCatching { repository.unregisterAppDevice(activeToken, deviceToken) }
            }
            // Only the session holding the active token is dropped; other stored parent sessions
            // stay saved.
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
        if (activeToken.isNotEmpty()) {
            if (deviceToken.isNotEmpty()) {
                runCatching { repository.unregisterAppDevice(activeToken, deviceToken) }
            }
            // Server logout is tried even without a device token, but only when a teacher token
            // exists.
            runCatching { repository.teacherLogout(activeToken) }
        }
        clearTeacherSession()
        selectedRole = null
        flow = AppFlow.ROLE_SELECTION
    }

    fun logoutStudent() {
        viewModelScope.launch {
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
            // collectLatest cancels the handling of an earlier event when a newer one arrives, so
            // a slow refresh is dropped in favour of the latest event.
            PushEventBus.events.collectLatest { event ->
                when (event.type) {
                    "absence.status_updated",
                    "absence.teacher_message",
                    "absence.summon_available" -> {
                        if (flow == AppFlow.PARENT_STUDENT && selectedRole == UserRole.PARENT) {
                            loadAbsences(isRefresh = true)
                        }
                        if (flow == AppFlow.STUDENT_LOGIN && selectedRole == UserRole.STUDENT) {
                            reloadStudentAfterTransfer()
                        }
                    }
                    "sos.ticket_created",
                    "sos.ticket_updated" -> {
                        // SOS events only matter to a signed-in teacher; without a non-blank token
                        // and the TEACHER role they are ignored.
                        if (teacherAccessToken.isBlank() || selectedRole != UserRole.TEACHER) return@collectLatest
                        when (event.type) {
                            "sos.ticket_created" -> {
                                refreshTeacherSOSTickets()
                                // The ticket list is refreshed in every teacher flow, but
                                // notifications are not raised on the login or create screens.
                                if (flow != AppFlow.TEACHER_LOGIN && flow != AppFlow.TEACHER_CREATE) {
                                    // A ticket with no teacherStaffId counts as everyone's.
                                    // Otherwise it must match teacherGroupId to raise a
                                    // notification.
                                    val mine = event.sosTicket?.teacherStaffId == null || event.sosTicket.teacherStaffId == teacherGroupId
                                    if (mine) teacherSOSNotifications.addAppPushNotification(event)
                                }
                            }
                            "sos.ticket_updated" -> {
                                // A null status does not equal "closed", so an update without a
                                // status takes the refresh branch.
                                if (event.sosTicket?.status.equals("closed", ignoreCase = true)) {
                                    closeTeacherSOSTicket(
                                        ticketId = event.sosTicket?.ticketId,
                                        studentNumber = event.sosTicket?.studentNumber,
                                        eventId = event.eventId
                                    )
                                } else {
                                    // A missing student number is passed as 0.
                                    refreshTeacherSOSTicketDetails(event.sosTicket?.studentNumber ?: 0, event.sosTicket?.ticketId)
                                    refreshTeacherSOSTickets()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
