package hk.edu.alrolio.adminplatform.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import hk.edu.alrolio.adminplatform.data.model.TeacherSOSTicket

/** Row of the SOS ticket list: reference, location, latest message, unread badge and status. */
class TeacherSOSTicketItemContent(
    private val items: List<TeacherSOSTicket>,
    private val onOpenTicket: (TeacherSOSTicket) -> Unit,
) : (@Composable LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; the lazy list is expected to pass only indices below
        // its size.
        val ticket = items[index]
        // Keyed on the callback and the ticket, so the click lambda is reused across
        // recompositions and rebuilt only when either one changes.
        val onClick = remember(onOpenTicket, ticket) { { onOpenTicket(ticket) } }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(AppSurfaceSecondary, RoundedCornerShape(14.dp))
                .clickable(onClick = onClick)
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight makes the text column take the leftover width, leaving the badge and status
            // at their natural size on the right.
            Column(modifier = Modifier.weight(1f)) {
                // Falls back to a built reference when none is given, e.g. id 42 shows "SOS-42".
                Text(ticket.reference ?: "SOS-${ticket.id}", fontWeight = FontWeight.Bold)
                // Location falls back to room, then to an empty string, so the line is always
                // present.
                Text(ticket.location ?: ticket.room.orEmpty(), color = AppTextSecondary)
                Text(
                    ticket.latestEvent?.body ?: ticket.remark.orEmpty(),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = AppTextSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // A null unread count counts as zero; the badge shows only for one or more.
            if ((ticket.unreadCount ?: 0) > 0) {
                Badge { TeacherSOSTicketUnreadBadge(ticket) }
            }
            Spacer(Modifier.width(8.dp))
            // Open tickets are highlighted in red; finished ones use the secondary text colour.
            Text(
                ticket.statusLabel ?: ticket.status.orEmpty(),
                color = if (ticket.status == "done") AppTextSecondary else Color(0xFFC62828),
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
