/*
 * Renders a Compose list of examinations: a header with the total paper count, then one block per
 * exam group whose papers appear as rows with start and end times, subject, paper name, venues and
 * notes. CalendarExamSection holds the set of opened group ids; when collapsible is false every
 * group is open and no header is clickable. Each paper row gets its venue details from
 * venueDetails and either lists them or, when collapsible and there is more than one, hides them
 * behind a "View rooms" toggle. CalendarRoomList lays venues out one or two per row, and roomLabel
 * turns a few fixed strings into display text for the chosen language.
 */
package hk.edu.alrolio.adminplatform.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import hk.edu.alrolio.adminplatform.CalendarVenueDetail
import hk.edu.alrolio.adminplatform.venueDetails
import hk.edu.alrolio.adminplatform.data.model.SchoolCalendarExamGroup
import hk.edu.alrolio.adminplatform.data.model.SchoolCalendarExamPaper
import hk.edu.alrolio.adminplatform.ui.theme.AppBorder
import hk.edu.alrolio.adminplatform.ui.theme.TealAccent
import hk.edu.alrolio.adminplatform.ui.theme.TextPrimary
import hk.edu.alrolio.adminplatform.ui.theme.TextSecondary

@Composable
fun CalendarExamSection(
    groups: List<SchoolCalendarExamGroup>,
    collapsible: Boolean,
    english: Boolean,
) {
    // Ids of the groups the user has opened. It starts empty, so with collapsible true every group
    // starts closed. It uses remember, so it survives recomposition but not recreation of the
    // composition.
    var expandedIds by remember { mutableStateOf<Set<Int>>(emptySet()) }

    Column(
        modifier = Modifier.fillMaxWidth().testTag("calendar-examinations"),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.CalendarMonth, null, Modifier.size(19.dp), tint = TextPrimary)
            Text(
                if (english) "Examinations" else "考試",
                Modifier.padding(start = 8.dp).weight(1f),
                color = TextPrimary,
                fontWeight = FontWeight.SemiBold,
            )
            // Counts papers across all groups, e.g. groups of 3 and 4 papers give "7 papers"; an
            // empty list gives 0.
            val total = groups.sumOf { it.papers.size }
            Text(
                if (english) "$total papers" else "$total 份分卷",
                color = TextSecondary,
                style = MaterialTheme.typography.labelSmall,
            )
        }

        groups.forEach { group ->
            val expanded = !collapsible || group.id in expandedIds
            // Turns the arrow from 0 to 180 degrees so it points up while the group is open. Being
            // called inside the loop, its state belongs to the group's position in the list.
            val rotation by animateFloatAsState(
                targetValue = if (expanded) 180f else 0f,
                label = "exam-group",
            )

            // Animates the height change as the paper rows appear and disappear.
            Column(Modifier.animateContentSize()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .testTag("calendar-exam-group-${group.id}")
                        .clickable(enabled = collapsible) {
                            // Assigns a new set rather than changing the old one, which is what
                            // triggers recomposition. Groups that share an id open and close
                            // together.
                            expandedIds = if (group.id in expandedIds) {
                                expandedIds - group.id
                            } else {
                                expandedIds + group.id
                            }
                        },
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        group.formLabel,
                        color = TextPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        group.term,
                        color = TextSecondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Spacer(Modifier.weight(1f))
                    Text(
                        if (english) "${group.papers.size} papers" else "${group.papers.size} 卷",
                        color = TextSecondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // The arrow is drawn only when groups can be toggled. Its description names
                    // the action a tap will take.
                    if (collapsible) {
                        Icon(
                            Icons.Default.KeyboardArrowDown,
                            if (expanded) "Collapse" else "Expand",
                            Modifier.size(18.dp).rotate(rotation),
                            tint = TealAccent,
                        )
                    }
                }

                if (expanded) {
                    group.papers.forEachIndexed { paperIndex, paper ->
                        CalendarExamRow(
                            paper = paper,
                            collapsible = collapsible,
                            english = english,
                        )
                        // Dividers go only between papers, so 3 papers get 2 dividers. The 82dp
                        // inset equals the 68dp time column plus the row's 14dp spacing, so each
                        // line starts under the subject text.
                        if (paperIndex < group.papers.lastIndex) {
                            HorizontalDivider(Modifier.padding(start = 82.dp), color = AppBorder)
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                }
            }
            // Drawn after every group, including the last, whether it is open or closed.
            HorizontalDivider(color = AppBorder)
        }
    }
}

@Composable
private fun CalendarExamRow(
    paper: SchoolCalendarExamPaper,
    collapsible: Boolean,
    english: Boolean,
) {
    // Keyed on paper.id, so the toggle falls back to closed when this row is given a paper with
    // another id.
    var showVenues by remember(paper.id) { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().padding(vertical = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Fixed-width time column. Its width feeds the divider inset used in CalendarExamSection.
        Column(
            Modifier.width(68.dp).padding(top = 2.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                paper.startTime,
                color = TextPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace,
            )
            VerticalDivider(Modifier.height(10.dp), color = AppBorder)
            Text(
                paper.endTime,
                color = TextSecondary,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
            )
        }

        Column(
            Modifier.weight(1f).animateContentSize(),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                paper.subject,
                color = TextPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(paper.paper, color = TextSecondary, fontSize = 12.sp)

            val details = paper.venueDetails()
            // There are three outcomes. Collapsible with two or more rooms shows the toggle. Any
            // other non-empty list is shown directly, e.g. one room when collapsible, or all rooms
            // when not. An empty list shows nothing.
            if (collapsible && details.size > 1) {
                Row(
                    modifier = Modifier
                        .heightIn(min = 40.dp)
                        .clickable { showVenues = !showVenues },
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Default.LocationOn, null, Modifier.size(14.dp), tint = TealAccent)
                    Text(
                        if (english) "View rooms (${details.size})" else "查看場地（${details.size}）",
                        color = TealAccent,
                        fontSize = 12.sp,
                    )
                    Icon(
                        Icons.Default.KeyboardArrowDown,
                        null,
                        Modifier.size(14.dp).rotate(if (showVenues) 180f else 0f),
                        tint = TealAccent,
                    )
                }
                if (showVenues) CalendarRoomList(details, english)
            } else if (details.isNotEmpty()) {
                CalendarRoomList(details, english)
            }

            // Notes that are empty or only whitespace are not shown.
            if (paper.notes.isNotBlank()) {
                Text(paper.notes, color = TextSecondary, fontSize = 12.sp)
            }
        }
    }
}

@Composable
private fun CalendarRoomList(
    rooms: List<CalendarVenueDetail>,
    english: Boolean,
) {
    // Labelled room types get one per row; plain rooms are laid out two per row.
    val rowSize = when {
        // The match is exact on the untranslated label, so any other non-blank label still shares
        // a row. A single matching room puts every room in its own row.
        rooms.any { it.label in listOf("Waiting", "Preparation", "Exam") } -> 1
        // A lone room takes the full width instead of half.
        rooms.size == 1 -> 1
        else -> 2
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Splits the rooms into rows, e.g. 5 rooms with rowSize 2 become rows of 2, 2 and 1.
        rooms.chunked(rowSize).forEach { row ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Every cell has weight 1, so the cells in a row share its width equally.
                row.forEach { room: CalendarVenueDetail ->
                    Row(
                        Modifier.weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // A labelled room shows its translated label before the value; an
                        // unlabelled room shows a location pin instead.
                        if (room.label.isNotBlank()) {
                            Text(
                                roomLabel(english, room.label),
                                color = TextSecondary,
                                fontSize = 12.sp,
                            )
                        } else {
                            Icon(
                                Icons.Default.LocationOn,
                                null,
                                Modifier.size(13.dp),
                                tint = TextSecondary,
                            )
                        }
                        // The value also passes through roomLabel, so values such as "HALL" or "To
                        // be confirmed" are translated too.
                        Text(
                            roomLabel(english, room.value),
                            color = TextPrimary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
                // Pads a lone last cell in a two-per-row layout so it stays half-width and lines
                // up with the cells above, e.g. the fifth of 5 rooms.
                if (rowSize == 2 && row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/**
 * In English only "HALL" is changed. Otherwise the string is looked up in a fixed table, and a
 * string not in the table comes back unchanged. Matching is exact and case-sensitive.
 */
private fun roomLabel(english: Boolean, s: String): String =
    if (english) {
        when (s) {
            "HALL" -> "Hall"
            else -> s
        }
    } else {
        // The table is built anew on each call.
        mapOf(
            "Waiting" to "候考室",
            "Preparation" to "準備室",
            "Exam" to "考室",
            "HALL" to "禮堂",
            "To be confirmed" to "待確認",
        )[s] ?: s
    }
