package hk.edu.alrolio.adminplatform

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import hk.edu.alrolio.adminplatform.data.TtcRepository
import hk.edu.alrolio.adminplatform.data.network.ApiException
import java.io.File
import kotlinx.coroutines.launch

// Teacher SOS flows: submit a new request, load the ticket list and open a single ticket.
class AppViewModel(
    application: Application,
    private val repository: TtcRepository = TtcRepository(application),
) : AndroidViewModel(application) {
    /**
     * Every flow here returns early while this is blank.
     */
    private var teacherAccessToken = ""

    fun submitTeacherSOS(audioFile: File?, photoFile: File?) {
        viewModelScope.launch {
            val token = teacherAccessToken.trim()
            val emergencyType = teacherSOSUiState.selectedEmergencyType.trim()
            // A blank token or emergency type, or a form that cannot submit, makes this a silent
            // no-op with no error shown.
            if (token.isEmpty() || emergencyType.isEmpty() || !teacherSOSUiState.canSubmit) return@launch

            teacherSOSUiState = teacherSOSUiState.copy(isSubmitting = true, error = null, message = null)
            try {
                // Room and other location are exclusive: a free-text location sends a null room,
                // and a room sends an empty location.
                val roomId = if (teacherSOSUiState.isOtherLocation) null else teacherSOSUiState.selectedRoomId
                val otherLocation = if (teacherSOSUiState.isOtherLocation) teacherSOSUiState.otherLocation.trim() else ""
                val remark = teacherSOSUiState.remark.trim()
                // A student is sent only for student_missing; other types send null even if a
                // student is still selected.
                val studentId = if (emergencyType == "student_missing") teacherSOSUiState.selectedStudent?.value else null
                val response = repository.teacherSubmitSOS(
                    accessToken = token,
                    roomId = roomId,
                    otherLocation = otherLocation,
                    emergencyType = emergencyType,
                    remark = remark,
                    studentSeatingId = studentId,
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
                    message = response.deliveryWarning.takeIf { it == "email_send_failed" }?.let {
                        // The email-failure warning takes precedence over the server message, and
                        // the built-in text is used only when both are absent.
                        teacherCreateLocalized(
                            "Ticket saved, but the email alert failed. Please call the General Office now.",
                            "求助已記錄，但電郵通知失敗。請立即致電校務處。",
                        )
                    } ?: response.message ?: teacherCreateLocalized("SOS request sent.", "緊急求助已送出。"),
                    tickets = listOfNotNull(ticket) + teacherSOSUiState.tickets.filter { ticket == null || it.id != ticket.id },
                    activeTicket = ticket,
                    ticketEvents = ticket?.events.orEmpty(),
                )
                // No ticket in the response means the list is fetched again; since activeTicket
                // was just set to null, the first not-done ticket is then opened.
                if (ticket == null) {
                    loadTeacherSOSTickets(openLatestActive = true)
                }
            } catch (error: ApiException) {
                // A rejected token ends the teacher session and returns to login instead of
                // showing an error.
                if (error.kind == ApiException.Kind.UNAUTHORIZED) {
                    clearTeacherSession()
                    setFlow(AppFlow.TEACHER_LOGIN)
                } else {
                    teacherSOSUiState = teacherSOSUiState.copy(isSubmitting = false, error = error.toUserMessage())
                }
            } catch (error: Throwable) {
                teacherSOSUiState = teacherSOSUiState.copy(isSubmitting = false, error = error.toUserMessage())
            }
        }
    }

    fun loadTeacherSOSTickets(openLatestActive: Boolean = false) {
        viewModelScope.launch {
            val token = teacherAccessToken.trim()
            if (token.isEmpty()) return@launch
            teacherSOSUiState = teacherSOSUiState.copy(isTicketsLoading = true, ticketsError = null)
            try {
                val tickets = repository.teacherSOSTickets(token).tickets.orEmpty()
                teacherSOSUiState = teacherSOSUiState.copy(tickets = tickets, isTicketsLoading = false)
                if (openLatestActive && teacherSOSUiState.activeTicket == null) {
                    // List order decides which ticket opens; a list where every status is "done"
                    // opens nothing.
                    tickets.firstOrNull { it.status != "done" }?.let { openTeacherSOSTicket(it.id) }
                }
            } catch (error: Throwable) {
                teacherSOSUiState = teacherSOSUiState.copy(isTicketsLoading = false, ticketsError = error.toUserMessage())
            }
        }
    }

    fun openTeacherSOSTicket(ticketId: Int) {
        viewModelScope.launch {
            val token = teacherAccessToken.trim()
            if (token.isEmpty()) return@launch
            teacherSOSUiState = teacherSOSUiState.copy(isTicketsLoading = true, ticketsError = null)
            try {
                val ticket = repository.teacherSOSTicket(token, ticketId).ticket
                if (ticket != null) {
                    teacherSOSUiState = teacherSOSUiState.copy(
                        activeTicket = ticket,
                        ticketEvents = ticket.events.orEmpty(),
                        isTicketsLoading = false,
                    )
                    // Read state is marked up to the last loaded event; a ticket with no events
                    // passes null.
                    markTeacherSOSTicketRead(ticket.id, teacherSOSUiState.ticketEvents.lastOrNull()?.id)
                }
            } catch (error: Throwable) {
                teacherSOSUiState = teacherSOSUiState.copy(isTicketsLoading = false, ticketsError = error.toUserMessage())
            }
        }
    }

}
