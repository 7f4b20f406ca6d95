package hk.edu.alrolio.adminplatform.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import hk.edu.alrolio.adminplatform.data.model.TeacherSOSTicket

private class TicketUnreadBadge(
    private val ticket: TeacherSOSTicket,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(ticket.unreadCount.toString())
    }
}
