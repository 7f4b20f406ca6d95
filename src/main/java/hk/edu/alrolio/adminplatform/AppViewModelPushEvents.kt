package hk.edu.alrolio.adminplatform

import hk.edu.alrolio.adminplatform.data.PushEvent

internal suspend fun AppViewModel.handlePushEvent(event: PushEvent) {
    when (event) {
        is PushEvent.TokenRefreshed -> {
            sessionStore.saveFcmDeviceToken(event.token)
            // Registration runs after the save so that it uses the refreshed token.
            registerCurrentAppDeviceIfPossible(true)
        }

        PushEvent.NewRecord -> {
            handleIncomingNewRecordPush()
        }

        PushEvent.CardTap -> {
            refreshCardTaps()
            loadAppNotifications(false)
        }

        PushEvent.NewMessage -> {
            loadAppNotifications(false)
        }

        is PushEvent.SOSTicketUpdate -> {
            val currentTicket = teacherSOSUiState.activeTicket
            // Only the ticket already open is refreshed in place; updates for other tickets reload
            // the whole list.
            if (currentTicket?.id == event.ticketId) {
                refreshTeacherSOSTicket()
            } else {
                loadTeacherSOSTickets()
            }
        }
    }
}
