package hk.edu.alrolio.adminplatform

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import hk.edu.alrolio.adminplatform.data.TtcRepository
import java.io.File
import java.util.UUID
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: TtcRepository
    private var teacherAccessToken = ""
    private var pendingSOSTicketMessage: Pair<Int, String>? = null

    fun refreshTeacherSOSTicket() {
        val ticket = teacherSOSUiState.activeTicket ?: return
        viewModelScope.launch {
            val token = teacherAccessToken.trim()
            if (token.isEmpty()) return@launch
            // Failures are swallowed here, leaving the state unchanged.
            runCatching {
                // Only fetch events newer than the latest one already shown
                val afterId = teacherSOSUiState.ticketEvents.maxOfOrNull { it.id } ?: 0
                val response = repository.teacherSOSTicketEvents(token, ticket.id, afterId)
                val newEvents = response.events.orEmpty()
                // The ticket may have changed while the request was in flight, so a response for a
                // ticket no longer shown is dropped.
                if (teacherSOSUiState.activeTicket?.id != ticket.id) return@launch
                // Merging can repeat ids that were already shown. Deduping and sorting by id keeps
                // the list ascending, e.g. [1,2,3] plus [3,4] gives [1,2,3,4], so the last event
                // has the highest id.
                teacherSOSUiState = teacherSOSUiState.copy(
                    activeTicket = response.ticket ?: teacherSOSUiState.activeTicket,
                    ticketEvents = (teacherSOSUiState.ticketEvents + newEvents)
                        .distinctBy { it.id }
                        .sortedBy { it.id },
                    errorMessage = null
                )
                // Marks read up to the newest id, or null when there are no events.
                markTeacherSOSTicketRead(ticket.id, teacherSOSUiState.ticketEvents.lastOrNull()?.id)
            }
        }
    }

    fun sendTeacherSOSTicketMessage(body: String, audioFile: File? = null, photoFile: File? = null) {
        val ticket = teacherSOSUiState.activeTicket ?: return
        if (body.isBlank() && audioFile == null && photoFile == null) return
        viewModelScope.launch {
            val token = teacherAccessToken.trim()
            if (token.isEmpty()) return@launch
            teacherSOSUiState = teacherSOSUiState.copy(isSending = true, errorMessage = null)
            runCatching {
                // A retry for the same ticket reuses the pending key so the message is not duplicated
                val idempotencyKey = pendingSOSTicketMessage?.takeIf { it.first == ticket.id }?.second
                    ?: UUID.randomUUID().toString().also {
                        // The key is stored before the request, so a failed send keeps it and the
                        // next attempt for this ticket reuses it.
                        pendingSOSTicketMessage = ticket.id to it
                    }
                // Text over 1000 characters is cut before sending.
                val response = repository.teacherSOSTicketMessage(token, ticket.id, body.take(1000), idempotencyKey, audioFile, photoFile)
                val event = response.event
                if (event != null) {
                    teacherSOSUiState = teacherSOSUiState.copy(
                        ticketEvents = (teacherSOSUiState.ticketEvents + event).distinctBy { it.id }.sortedBy { it.id }
                    )
                }
                teacherSOSUiState = teacherSOSUiState.copy(isSending = false)
                // The key is cleared only after success; the failure path leaves it set for a
                // retry.
                pendingSOSTicketMessage = null
                refreshTeacherSOSTicket()
            }.onFailure { error ->
                teacherSOSUiState = teacherSOSUiState.copy(isSending = false, errorMessage = toUserMessage(error))
            }
        }
    }

    fun reopenTeacherSOSTicket() {
        val ticket = teacherSOSUiState.activeTicket ?: return
        viewModelScope.launch {
            val token = teacherAccessToken.trim()
            if (token.isEmpty()) return@launch
            teacherSOSUiState = teacherSOSUiState.copy(isReopening = true, errorMessage = null)
            runCatching {
                val response = repository.teacherSOSTicketReopen(token, ticket.id)
                teacherSOSUiState = teacherSOSUiState.copy(
                    activeTicket = response.ticket ?: teacherSOSUiState.activeTicket,
                    ticketEvents = response.ticket?.events ?: teacherSOSUiState.ticketEvents,
                    isReopening = false
                )
                loadTeacherSOSTickets()
            }.onFailure { error ->
                teacherSOSUiState = teacherSOSUiState.copy(isReopening = false, errorMessage = toUserMessage(error))
            }
        }
    }

    /**
     * With no active ticket, refresh, send and reopen return early.
     */
    fun startNewTeacherSOS() {
        teacherSOSUiState = teacherSOSUiState.copy(
            activeTicket = null,
            ticketEvents = emptyList(),
            selectedCategory = null,
            errorMessage = null
        )
    }

    fun openSOSTicketFromNotification(ticketId: Int) {
        // Non-positive ids are ignored.
        if (ticketId <= 0) return
        setFlow(AppFlow.TEACHER_SOS)
        openTeacherSOSTicket(ticketId)
    }

}
