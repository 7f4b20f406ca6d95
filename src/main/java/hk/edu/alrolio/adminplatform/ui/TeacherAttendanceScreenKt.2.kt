package hk.edu.alrolio.adminplatform.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Header for the attendance panel. The caller owns the three menu-open flags. This composable sets
 * them true on tap and false on pick or dismiss.
 */
@Composable
public fun LazyGridItemScope.PhotoPanelItem(
    density: Density,
    getPanelWidth: MutableState<Dp>,
    state: TeacherAttendanceState,
    text: AttendanceText,
    onDismissError: () -> Unit,
    sessionMenu: MutableState<Boolean>,
    filterMenu: MutableState<Boolean>,
    menu: MutableState<Boolean>,
) {
    Column(
        // Remembers the measured panel width in dp.
        modifier = Modifier
            .onSizeChanged { size -> getPanelWidth.value = with(density) { size.width.toDp() } },
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (state.isECA()) {
            Box(modifier = Modifier.fillMaxWidth()) {
                // Null when there is no roster or no slot matches selectedSlot. The button then
                // falls back to "Select slot".
                val slot = state.roster
                    ?.slots
                    ?.firstOrNull { slot -> slot.id == state.selectedSlot }
                // Disabled while busy or loading, so the slot cannot be switched then.
                TextButton(
                    enabled = !state.busy && !state.loading,
                    onClick = {
                        sessionMenu.value = true
                    },
                ) {
                    Text(slot?.let { slot -> sessionLabel(slot.id, text) } ?: text.t("Select slot", "選擇時段"))
                    Text("▾")
                }
                DropdownMenu(
                    expanded = sessionMenu.value,
                    onDismissRequest = { sessionMenu.value = false },
                ) {
                    state.visibleSessions.forEach { visibleSlot ->
                        val slotId = visibleSlot.id
                        DropdownMenuItem(
                            text = {
                                Text(sessionLabel(slotId, text))
                                Text(visibleSlot.date)
                            },
                            onClick = {
                                sessionMenu.value = false
                                state.selectSlot(slotId)
                            },
                        )
                    }
                }
            }
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // ECA shows a "Filter" caption here because the slot button above identifies the
            // session. Other rosters show the date.
            Text(
                text = if (state.isECA()) {
                    text.t("Filter", "篩選")
                } else {
                    text.date(state.date)
                },
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
            )
            Box {
                TextButton(
                    onClick = {
                        filterMenu.value = true
                    },
                ) {
                    Text(bulkFilterLabel(text, state.bulkFilter))
                    Text("▾")
                }
                DropdownMenu(
                    expanded = filterMenu.value,
                    onDismissRequest = { filterMenu.value = false },
                ) {
                    bulkFilterItems(text, state.bulkFilter).forEach { item ->
                        DropdownMenuItem(
                            text = { Text(item.label) },
                            onClick = {
                                filterMenu.value = false
                                state.setBulkFilter(item.filter)
                            },
                        )
                    }
                }
            }
            Box {
                // Opens only when the roster is editable and nothing is busy or loading. Each
                // entry closes the menu and then selects that slot.
                IconButton(
                    enabled = state.editable && !state.busy && !state.loading,
                    onClick = {
                        menu.value = true
                    },
                ) {
                    Text(text.t("Edit", "編輯"), color = MaterialTheme.colorScheme.primary)
                }
                DropdownMenu(
                    expanded = menu.value,
                    onDismissRequest = { menu.value = false },
                ) {
                    state.visibleSessions.forEach { slot ->
                        val slotId = slot.id
                        DropdownMenuItem(
                            text = {
                                Text(sessionLabel(slotId, text))
                                Text(slot.date)
                            },
                            onClick = {
                                menu.value = false
                                state.selectSlot(slotId)
                            },
                        )
                    }
                }
            }
        }
        val roster = state.roster
        if (roster != null) {
            // Status codes summarised after the total; ECA rosters have an extra "E" code.
            val codes = if (state.isECA()) listOf("P", "X", "L", "E", "") else listOf("P", "X", "L", "")
            // Each code is counted on its own, e.g. 30 students with 25 P, 2 X and 3 L give "Total
            // 30 · P 25 · X 2 · L 3 · ... 0". Students whose status matches none of the codes
            // count only in the total.
            val counts = codes.joinToString(" · ") { code ->
                text.statusLabel(code) + " " + roster.students.count { student -> state.statusOf(student) == code }
            }
            Text(
                text = text.t("Total", "共") + " " + roster.students.size + " · " + counts,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            // The clash hint is shown for ECA rosters only, and only when at least one student has
            // a clash.
            if (state.isECA() && roster.students.any { student -> student.hasClash }) {
                Text(
                    text = text.t("⚠ Time clash · Tap the clock badge for details", "⚠ 撞時間 · 按時鐘標記查看詳情"),
                    color = Color(0xFFBA7800),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            if (!state.isECA() && roster.review.reviewed) {
                Text(
                    text = text.t("Reviewed by", "已覆核：") + " " + roster.review.by + " · " + text.reviewedTime(roster.review.at),
                    color = Color(0xFF16825D),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            if (state.isECA()) {
                // Non-null only when the selected slot's date differs from the chosen date. The
                // comparison uses state.date.toString() against the slot's date string, so both
                // must use the same format or the warning shows for every slot.
                val shownSlot = roster.slots
                    ?.firstOrNull { slotData -> slotData.id == state.selectedSlot }
                    ?.takeIf { slotData -> slotData.date != state.date.toString() }
                if (shownSlot != null) {
                    Text(
                        text = text.t("No meeting on chosen date. Showing", "所選日期沒有活動，現顯示") + " " + shownSlot.date,
                        color = Color(0xFFBA7800),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // "!= true" also treats a missing session (null) as not applicable, not just a
            // disabled one.
            if (roster.session?.enabled != true) {
                Text(text.t("This session is not applicable.", "此時段不適用。"), style = MaterialTheme.typography.labelSmall)
            }
        }
        // Placed outside the roster check, so errors show even when no roster has loaded.
        AttendanceError(state = state, text = text, onDismiss = onDismissError)
    }
}
