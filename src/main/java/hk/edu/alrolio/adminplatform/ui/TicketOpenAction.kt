package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.data.model.TeacherSOSTicket

private class TicketOpenAction(
    private val onOpenTicket: (Int) -> Unit,
    private val ticket: TeacherSOSTicket,
) : () -> Unit {
    override fun invoke() {
        onOpenTicket(ticket.id)
    }
}
