package hk.edu.alrolio.adminplatform

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import hk.edu.alrolio.adminplatform.data.TtcRepository
import hk.edu.alrolio.adminplatform.data.model.TeacherSummonCreateRequest
import hk.edu.alrolio.adminplatform.data.network.ApiException
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * Holds at most one pending notification destination at a time; the two open...FromNotification
 * methods clear each other's flag.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    private var pendingOpenMessages = false
    private var pendingOpenRecords = false
    private val repository = TtcRepository(
        baseUrlProvider = { AppConfig.apiBaseUrl(application) }
    )
    private var teacherAccessToken: String = ""

    fun submitTeacherSummon() {
        val current = teacherSummonUiState
        val selectedStudents = current.selectedStudents
        val date = current.selectedDate
        val timeslot = current.selectedTimeslot
        val meetingTime = current.selectedMeetingTime
        val venue = current.selectedVenue
        val message = current.message
        if (
            selectedStudents.isEmpty() ||
            date.isBlank() ||
            timeslot.isBlank() ||
            meetingTime.isBlank() ||
            venue.isBlank() ||
            message.isBlank()
        ) {
            setTeacherSummonUiState(
                current.copy(
                    errorMessage = teacherCreateLocalized(
                        "Please complete every Summon step.",
                        "請完成所有通傳步驟。",
                    ),
                ),
            )
            return
        }
        // The choice "Other" only counts once the free-text meeting time is filled in.
        if (meetingTime == "Other" && current.otherMeetingTime.isBlank()) {
            setTeacherSummonUiState(
                current.copy(
                    errorMessage = teacherCreateLocalized(
                        "Please enter the meeting time.",
                        "請輸入集合時間。",
                    ),
                ),
            )
            return
        }
        // The choice "other" only counts once the free-text venue is filled in.
        if (venue == "other" && current.otherVenue.isBlank()) {
            setTeacherSummonUiState(
                current.copy(
                    errorMessage = teacherCreateLocalized(
                        "Please enter the venue.",
                        "請輸入地點。",
                    ),
                ),
            )
            return
        }

        viewModelScope.launch {
            // With no teacher token the submit ends silently, with no error shown and no
            // submitting state set.
            val token = teacherAccessToken.trim()
            if (token.isEmpty()) return@launch
            setTeacherSummonUiState(teacherSummonUiState.copy(isSubmitting = true, errorMessage = null))
            runCatching {
                // The values sent were read before launch, so edits made while this runs are not
                // included.
                repository.teacherCreateSummon(
                    accessToken = token,
                    request = TeacherSummonCreateRequest(
                        student_ids = selectedStudents.map { it.value },
                        date = date,
                        timeslot = timeslot,
                        meeting_time_select = meetingTime,
                        meeting_time_other = current.otherMeetingTime.trim(),
                        venue_select = venue,
                        venue_other = current.otherVenue.trim(),
                        message_to_parent = message.trim(),
                        submission_id = current.submissionId.ifBlank { UUID.randomUUID().toString().lowercase() },
                    ),
                )
                // On success the form is rebuilt keeping only batches, options and teaching
                // groups, so selections and text are cleared. A fresh submissionId is made for the
                // next summon. After a failure the existing id stays, so a retry sends the same
                // one.
                val previousBatches = teacherSummonUiState.batches
                val previousOptions = teacherSummonUiState.options
                val previousGroups = teacherSummonUiState.teachingGroups
                setTeacherSummonUiState(
                    TeacherSummonUiState(
                        batches = previousBatches,
                        options = previousOptions,
                        teachingGroups = previousGroups,
                        submissionId = UUID.randomUUID().toString().lowercase(),
                        statusMessage = teacherCreateLocalized(
                            "Summon submitted.",
                            "通傳已提交。",
                        ),
                    ),
                )
                loadTeacherSummonsInternal(showLoading = false)
                setFlow(AppFlow.TEACHER_SUMMONS)
            }.onFailure { error ->
                if (error is ApiException) {
                    // An expired session drops the teacher login instead of showing an error on
                    // the form.
                    if (error.kind == ApiException.Kind.UNAUTHORIZED) {
                        clearTeacherSession()
                        setFlow(AppFlow.TEACHER_LOGIN)
                    } else {
                        setTeacherSummonUiState(
                            teacherSummonUiState.copy(
                                isSubmitting = false,
                                errorMessage = error.toUserMessage(),
                            ),
                        )
                    }
                } else {
                    setTeacherSummonUiState(
                        teacherSummonUiState.copy(
                            isSubmitting = false,
                            errorMessage = error.toUserMessage(),
                        ),
                    )
                }
            }
        }
    }

    fun openTeacherSOS() {
        setFlow(AppFlow.TEACHER_SOS)
        // Tickets reload on every visit. Options load only when no rooms are held yet and nothing
        // is loading.
        loadTeacherSOSTickets(openLatestActive = true)
        if (teacherSOSUiState.rooms.isEmpty() && !teacherSOSUiState.isLoading) {
            loadTeacherSOSOptions()
        }
    }

    fun openTeacherNotifications() {
        setFlow(AppFlow.TEACHER_NOTIFICATIONS)
    }

    fun getTimetableAccessToken(): String {
        return if (selectedRole == UserRole.TEACHER) teacherAccessToken else currentStudentAccessToken
    }

    fun timetableSessionExpired(token: String) {
        // A token that is no longer the current role's token is ignored, so a late failure from an
        // earlier session cannot log out the current one.
        if (token != getTimetableAccessToken()) return
        handleCurrentRoleUnauthorized()
    }

    fun openTeacherTimetable() {
        setFlow(AppFlow.TEACHER_TIMETABLE)
    }

    fun getAttendanceAccessToken(): String = teacherAccessToken

    fun openTeacherAttendance() {
        setFlow(AppFlow.TEACHER_ATTENDANCE)
    }

    fun openTeacherCalendar() {
        setFlow(AppFlow.TEACHER_CALENDAR)
        // The current month loads only on first open. Later visits keep whatever month is already
        // loaded.
        if (schoolCalendarUiState.response == null && !schoolCalendarUiState.isLoading) {
            loadSchoolCalendar(month = LocalDate.now().monthValue)
        }
    }

    fun openTeacherAssignmentBoard() {
        // Teachers without board rights stay on the current screen.
        if (!canCurrentTeacherManageAssignmentBoard()) return
        setFlow(AppFlow.TEACHER_ASSIGNMENT_BOARD)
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
        // A null role returns early and leaves the request pending until a later call.
        if (pendingOpenRecords) {
            when (selectedRole ?: return) {
                // Teachers have no records destination, so the request is dropped.
                UserRole.TEACHER -> {
                    pendingOpenRecords = false
                }
                else -> {
                    // For other roles the tab switches only on the student portal. Otherwise the
                    // request stays pending for a later call.
                    if (flow == AppFlow.PARENT_STUDENT) {
                        pendingOpenRecords = false
                        selectStudentPortalTab(PortalTab.CONDUCT)
                        refreshStudentData()
                    }
                    return
                }
            }
        }
        if (pendingOpenMessages) {
            when (selectedRole ?: return) {
                UserRole.TEACHER -> {
                    // Only these teacher screens apply the request. On any other flow it stays
                    // pending.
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
                        // When the notifications screen is already showing, the app notifications
                        // view opens instead.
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

}
