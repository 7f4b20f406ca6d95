package hk.edu.alrolio.adminplatform.ui

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter

// The attendance content column: the mode chips, the date prompt, the
// pick-date button, the session choice and the follow-today status row.
@Composable
private fun attendanceContent(
    state: TeacherAttendanceState,
    text: AttendanceText,
    context: Context,
) {
    Column(
        modifier = Modifier
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // These strings are the values compared with state.mode below. Like every control
            // here, the chips are disabled while busy or loading.
            listOf("school", "eca").forEach { modeName ->
                FilterChip(
                    selected = state.mode == modeName,
                    onClick = { state.changeMode(modeName) },
                    label = {
                        Text(
                            if (modeName == "school") {
                                text.t("School", "學校")
                            } else {
                                text.t("ECA", "課外活動")
                            }
                        )
                    },
                    enabled = !state.busy && !state.loading,
                )
            }
        }

        Text(
            if (state.isECA) {
                text.t("Choose a date", "選擇日期")
            } else {
                text.t("Choose a date and session", "選擇日期及時段")
            },
            style = MaterialTheme.typography.titleMedium,
        )

        // The click handler parses sessionDate as yyyy-MM-dd to seed the dialog, so it must hold
        // that form when the button is enabled. The month is shifted down by one to match the
        // dialog's zero-based months.
        OutlinedButton(
            onClick = {
                val current = LocalDate.parse(
                    state.sessionDate,
                    DateTimeFormatter.ofPattern("yyyy-MM-dd"),
                )
                DatePickerDialog(
                    context,
                    { _, y, m, d ->
                        state.followsToday = false
                        // The dialog reports months from zero, so one is added before formatting;
                        // month index 2 with day 5 becomes "-03-05". Picking any date also ends
                        // follow-today mode.
                        state.sessionDate = "%04d-%02d-%02d".format(y, m + 1, d)
                        // ECA mode clears the start time, while school mode resets it to "14:00",
                        // so a start time from the previous date never carries over.
                        if (state.mode == "eca") {
                            state.sessionStart = ""
                        } else {
                            state.sessionStart = "14:00"
                        }
                        // The search text and selection are cleared before refresh so that
                        // students chosen for the old date are not kept for the new one.
                        state.studentQuery = ""
                        state.selected = emptySet()
                        state.refresh()
                    },
                    current.year,
                    current.monthValue - 1,
                    current.dayOfMonth,
                ).show()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.busy && !state.loading,
        ) {
            Icon(Icons.Default.CalendarMonth, contentDescription = null)
            Spacer(Modifier.width(6.dp))
            // A blank date shows the "Pick date" prompt instead of a formatted date.
            if (state.sessionDate.isNotBlank()) {
                Text(
                    text = formatDisplayDate(state.sessionDate, state.lang),
                    modifier = Modifier.weight(1f),
                )
                Icon(Icons.Default.ExpandMore, contentDescription = null)
            } else {
                Text(text.t("Pick date", "選擇日期"))
            }
        }

        // Only school mode has sessions to choose. ECA works by date alone.
        if (!state.isECA) {
            SessionChoice(state = state, text = text)
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = when {
                    state.followsToday -> Icons.Default.Schedule
                    else -> Icons.Default.TouchApp
                },
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(4.dp))
            Text(
                text = if (state.followsToday) {
                    text.t("Auto · Hong Kong time", "自動 · 香港時間")
                } else {
                    text.t("Manual selection", "手動選擇")
                },
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            // Only switching follow-today on resets the date to today's Hong Kong date. Switching
            // it off keeps the current date, but both directions reset the start time, the
            // selection and the search text, and then refresh.
            TextButton(
                onClick = {
                    state.followsToday = !state.followsToday
                    if (state.followsToday) {
                        state.sessionDate = todayHongKong()
                    }
                    if (state.mode == "eca") {
                        state.sessionStart = ""
                    } else {
                        state.sessionStart = "14:00"
                    }
                    state.selected = emptySet()
                    state.studentQuery = ""
                    state.refresh()
                },
                enabled = !state.busy && !state.loading,
            ) {
                Icon(
                    imageVector = Icons.Default.Refresh,
                    contentDescription = null,
                )
                Spacer(Modifier.width(4.dp))
                Text(text.t("Today", "返回今日"))
            }
        }
    }
}
