/*
 * Draws a six-day cycle timetable as a custom Compose grid with a header row of day names, a left
 * column of slot times, and lesson blocks that can span several rows. Every child is tagged with a
 * CyclePosition layout id, which the measure policy reads to size the grid. The label column has a
 * fixed width, the rest of the width is split into six day columns, and row heights grow to fit
 * their content. Tapping a subject group stores a CycleSelection in remembered state, which opens
 * an AlertDialog with that group's lessons. Clearing the state closes the dialog.
 */
package hk.edu.alrolio.adminplatform.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hk.edu.alrolio.adminplatform.Language
import hk.edu.alrolio.adminplatform.timetable.TimetableCycleCell
import hk.edu.alrolio.adminplatform.timetable.TimetableLesson
import hk.edu.alrolio.adminplatform.timetable.TimetablePayload
import hk.edu.alrolio.adminplatform.timetable.TimetableSlot
import hk.edu.alrolio.adminplatform.timetable.timetableCycleCells

/**
 * Passing bells as "both" adds the half-day bell times under each period label and changes the
 * corner caption; any other value shows only the times already in slots.
 */
@Composable
fun TimetableCycleGrid(
    data: TimetablePayload,
    slots: List<TimetableSlot>,
    bells: String,
    language: Language = Language.EN,
) {
    val text = TimetableText(language)
    val density = LocalDensity.current
    // Never shrink below 100% font scale; sizes grow with larger fonts.
    val fontScale = density.fontScale.coerceAtLeast(1f)
    // Cells are rebuilt only when lessons, slots or either bell setting change. The half-day list
    // is passed only in "both" mode, and a missing "half" entry becomes an empty list, not null.
    val cells = remember(data.lessons, slots, bells, data.bells) {
        val half = (if (bells == "both") data.bells["half"].orEmpty() else null)
        timetableCycleCells(slots, data.lessons, half)
    }
    // Selected subject group; reset when the target or view changes.
    val selectionState = remember(data.target, data.view) {
        mutableStateOf<CycleSelection?>(null)
    }
    // The state object itself, not just its value, is used as a remember key for the click lambdas
    // below, so they are rebuilt whenever the selection state is recreated for a new target or
    // view.
    var selected by selectionState
    val theme = MaterialTheme.colorScheme
    // Cells fill their measured box with an opaque surface colour, so the tinted Layout background
    // shows only through the 1dp gaps the measure policy leaves between cells, and those gaps read
    // as grid lines.
    val cellModifier = Modifier
        .fillMaxSize()
        .background(theme.surface)
    Layout(
        content = {
            // Corner cell above the period label column.
            Box(
                modifier = cellModifier
                    .layoutId(CyclePosition(row = 0, column = 0))
                    .background(theme.primaryContainer),
                contentAlignment = Alignment.Center,
            ) {
                // The caption says "Full / Half" only when the half-day times are stacked under
                // each slot's full-day times.
                val (en, zh) = if (bells == "both") "Full / Half" to "全日／半日" else "Time" to "時間"
                Text(
                    text = text.text(en, zh),
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 10.sp,
                    lineHeight = 12.sp,
                )
            }

            // Six day header columns.
            for (day in 1..6) {
                // Header cells skip cellModifier because they use the solid primary colour instead
                // of the surface colour.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .layoutId(CyclePosition(row = 0, column = day))
                        .background(theme.primary)
                        .testTag("timetable-cycle-day-$day"),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = text.day(day),
                        color = theme.onPrimary,
                        fontWeight = FontWeight.Bold,
                        fontSize = 12.sp,
                        lineHeight = 14.sp,
                    )
                }
            }

            // Period label column: one row per slot, with the half-day bell time when both are shown.
            slots.forEachIndexed { rowIndex, slot ->
                val row = rowIndex + 1
                // Slot rows start at 1 because row 0 holds the header. Slot index 0 therefore
                // lands in grid row 1.
                Column(
                    modifier = cellModifier
                        .layoutId(CyclePosition(row = row, column = 0))
                        .padding(3.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // A slot without a period shows only its time range here. Its label appears in
                    // the wide cell added just below.
                    if (slot.period != null) {
                        Text(
                            text = text.label(slot.label),
                            color = theme.primary,
                            fontWeight = FontWeight.Bold,
                            fontSize = 10.sp,
                            lineHeight = 12.sp,
                        )
                    }
                    Text(
                        text = "${slot.start}–${slot.end}",
                        fontSize = 9.sp,
                        lineHeight = 11.sp,
                        maxLines = 1,
                    )
                    // The half-day time is matched by period number. When no half-day slot has the
                    // same period, the second time line is left out.
                    val halfSlot = if (bells == "both" && slot.period != null) {
                        data.bells["half"]?.firstOrNull { it.period == slot.period }
                    } else {
                        null
                    }
                    if (halfSlot != null) {
                        Text(
                            text = "${halfSlot.start}–${halfSlot.end}",
                            color = theme.onSurfaceVariant,
                            fontSize = 9.sp,
                            lineHeight = 11.sp,
                            maxLines = 1,
                        )
                    }
                }
                if (slot.period == null) {
                    // A period-less slot spans all six day columns.
                    Box(
                        modifier = cellModifier
                            .layoutId(CyclePosition(row = row, column = 1, columns = 6))
                            .background(theme.primary.copy(alpha = 0.04f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = text.label(slot.label),
                            color = theme.onSurfaceVariant,
                            fontSize = 10.sp,
                            lineHeight = 12.sp,
                        )
                    }
                }
            }

            // One cell per lesson block, spanning its rows.
            cells.forEach { cell ->
                val groups = cell.block.lessons.groupBy { it.subject }.toSortedMap()
                // Lessons are grouped by subject in a sorted map, so subject groups stack
                // alphabetically within the block, and the block is tinted only when it holds at
                // least one group.
                Column(
                    modifier = cellModifier
                        .layoutId(
                            CyclePosition(
                                row = cell.row,
                                column = cell.day,
                                rows = cell.rowSpan,
                            ),
                        )
                        .background(
                            if (groups.isEmpty()) theme.surface else theme.primary.copy(alpha = 0.07f),
                        ),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    if (groups.isEmpty()) {
                        // Empty block: flag it when a mapping is pending for this day and period.
                        val pending = data.pending.any {
                            // Only the block's first slot period is compared. A pending entry for
                            // a later period inside a multi-row block does not mark it.
                            it.day == cell.day && it.period == cell.block.slots.first().period
                        }
                        Text(
                            text = if (pending) {
                                text.text("Mapping pending", "配對待確認")
                            } else {
                                "—"
                            },
                            modifier = Modifier.padding(5.dp),
                            color = if (pending) {
                                theme.tertiary
                            } else {
                                theme.onSurfaceVariant
                            },
                            fontSize = 10.sp,
                        )
                    }
                    // Each subject group becomes its own clickable area carrying all lessons of
                    // that subject in this block.
                    groups.forEach { (subject, items) ->
                        val rooms = items
                            .flatMap { it.rooms }
                            .distinct()
                            .sorted()
                            .joinToString(" / ")
                        // Staff and room views list every class of each lesson. Other views show a
                        // lesson's group name only when the lesson covers more than one class. For
                        // example, classes 4A and 4B with group "X" give "X", while a single-class
                        // lesson contributes nothing. Blank values are dropped, duplicates removed
                        // and the rest sorted.
                        val classes = items
                            .map { lesson ->
                                if (data.view in listOf("staff", "room")) {
                                    lesson.classes.joinToString(" / ")
                                } else {
                                    if (lesson.classes.size > 1) lesson.group else ""
                                }
                            }
                            .filter { it.isNotBlank() }
                            .distinct()
                            .sorted()
                            .joinToString(" / ")
                        // Keying on the cell, subject and items keeps the same lambda across
                        // recompositions while the group is unchanged.
                        val onClick = remember(selectionState, cell, subject, items) {
                            { selected = CycleSelection(cell, subject, items) }
                        }
                        // A lone group takes the block's full height through weight. Several
                        // groups stack, each at least 44dp tall, so each stays a usable touch
                        // target.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .then(if (groups.size == 1) Modifier.weight(1f) else Modifier)
                                .heightIn(min = 44.dp)
                                .clickable(
                                    onClickLabel = text.text(
                                        "Open full lesson details",
                                        "開啟課堂詳情",
                                    ),
                                    role = Role.Button,
                                    onClick = onClick,
                                )
                                .testTag("cycle-lesson-${cell.day}-${cell.block.slots.first().period}-$subject")
                                .padding(horizontal = 5.dp, vertical = 3.dp),
                            verticalArrangement = Arrangement.spacedBy(1.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Text(
                                text = subject,
                                fontWeight = FontWeight.SemiBold,
                                fontSize = 11.sp,
                                lineHeight = 12.sp,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // A room line appears unless every lesson has room_required set to
                            // false; null counts as required. When no rooms are listed, "Room not
                            // assigned" is shown instead. The room and class parts are joined with
                            // " · ".
                            val context = buildList {
                                val showRoom = items.any { it.room_required != false }
                                if (showRoom) {
                                    add(
                                        rooms.ifBlank {
                                            text.text("Room not assigned", "未安排課室")
                                        },
                                    )
                                }
                                if (classes.isNotBlank()) add(classes)
                            }.joinToString(" · ")
                            if (context.isNotBlank()) {
                                Text(
                                    text = context,
                                    color = theme.primary,
                                    fontSize = 10.sp,
                                    lineHeight = 11.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            // An unmapped lesson takes priority over a changed one, so a group
                            // shows at most one status line.
                            val status = when {
                                items.any { !it.mapped } ->
                                    text.text("Mapping pending", "配對待確認")
                                items.any { it.changes.isNotEmpty() } ->
                                    text.text("Changed", "已更改")
                                else -> null
                            }
                            if (status != null) {
                                Text(
                                    text = status,
                                    color = theme.tertiary,
                                    fontSize = 10.sp,
                                    lineHeight = 12.sp,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                }
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .background(theme.primary.copy(alpha = 0.18f))
            .testTag("timetable-six-day-grid"),
        measurePolicy = remember(fontScale, slots) {
            // The policy is rebuilt only when fontScale or slots change. It reads everything else
            // from the children's CyclePosition ids.
            MeasurePolicy { measurables, constraints ->
                val cellBorder = 1.dp.roundToPx()
                // The label column width scales with the font, so with a 1.3 font scale it is 78dp
                // × 1.3 ≈ 101dp.
                val labelWidth = (78.dp * fontScale).roundToPx()
                // Six 1px-equivalent borders separate the seven columns. The floor of 6 keeps
                // every day column at least one pixel wide when the space runs out.
                val availableDayWidth = (
                    constraints.maxWidth - labelWidth - cellBorder * 6
                    ).coerceAtLeast(6)
                // Leftover pixels go one each to the first columns. For example, 605px gives a
                // base width of 100 with 5 left over, so days 1 to 5 are 101px wide and day 6 is
                // 100px.
                val baseWidth = availableDayWidth / 6
                val extraWidth = availableDayWidth % 6
                val columnWidths = IntArray(7)
                columnWidths[0] = labelWidth
                for (day in 1..6) {
                    columnWidths[day] = baseWidth + if (day - 1 < extraWidth) 1 else 0
                }

                // Index 0 is the header row, and index n+1 is slot n. Every CyclePosition.row must
                // fall inside this range.
                val rowHeights = IntArray(slots.size + 1)
                rowHeights[0] = (24.dp * fontScale).roundToPx()
                slots.forEachIndexed { index, slot ->
                    val base = if (slot.period == null) 20.dp else 44.dp
                    // Rows for slots without a period start at 20dp and other rows at 44dp, both
                    // scaled by the font. Content measured below can only make a row taller.
                    rowHeights[index + 1] = (base * fontScale).roundToPx()
                }

                // A span's width is its column widths plus the borders between them. Six day
                // columns of 100px therefore give 600 + 5 = 605px.
                fun spanWidth(position: CyclePosition): Int =
                    (position.column until position.column + position.columns).sumOf { columnWidths[it] } +
                        cellBorder * (position.columns - 1)

                // Every child must carry a CyclePosition layout id, because the cast fails
                // otherwise. Single-row cells raise their row to their minimum intrinsic height at
                // the width they will actually get.
                measurables.forEach { measurable ->
                    val position = measurable.layoutId as CyclePosition
                    if (position.rows == 1) {
                        rowHeights[position.row] = maxOf(
                            rowHeights[position.row],
                            measurable.minIntrinsicHeight(spanWidth(position)),
                        )
                    }
                }

                // Spread any missing height of multi-row cells evenly over their rows.
                val multiRowMeasurables = measurables.filter {
                    (it.layoutId as CyclePosition).rows > 1
                }
                // Multi-row cells are checked only after the single-row pass, so the space they
                // already have counts first. Any shortfall is rounded up per row. A 10px shortfall
                // over 3 rows adds 4px to each, 12px in total.
                multiRowMeasurables.forEach { measurable ->
                    val position = measurable.layoutId as CyclePosition
                    val neededHeight = measurable.minIntrinsicHeight(spanWidth(position))
                    val currentHeight = (position.row until position.row + position.rows)
                        .sumOf { rowHeights[it] } + cellBorder * (position.rows - 1)
                    if (neededHeight > currentHeight) {
                        val extra = neededHeight - currentHeight
                        val perRow = (extra + position.rows - 1) / position.rows
                        for (row in position.row until position.row + position.rows) {
                            rowHeights[row] += perRow
                        }
                    }
                }

                // Each child is measured at exactly its span's width and height, so it fills its
                // grid area with no gaps other than the borders.
                val placeables = measurables.map { measurable ->
                    val position = measurable.layoutId as CyclePosition
                    val width = spanWidth(position)
                    val height = (position.row until position.row + position.rows)
                        .sumOf { rowHeights[it] } + cellBorder * (position.rows - 1)
                    measurable.measure(Constraints.fixed(width, height)) to position
                }
                // The total height is the sum of all rows plus one border between each pair of
                // adjacent rows.
                val totalHeight = rowHeights.sum() + cellBorder * (rowHeights.size - 1)
                // The grid takes the full incoming maximum width even when the columns add up to
                // less.
                layout(constraints.maxWidth, totalHeight) {
                    // The x offset is the width of all earlier columns plus one border per earlier
                    // column, and y is found the same way from the rows. Column 2 therefore starts
                    // at labelWidth + columnWidths[1] + 2.
                    placeables.forEach { (placeable, position) ->
                        placeable.placeRelative(
                            x = columnWidths.take(position.column).sum() + position.column * cellBorder,
                            y = rowHeights.take(position.row).sum() + position.row * cellBorder,
                        )
                    }
                }
            }
        },
    )

    // Detail dialog for the selected subject group.
    val detail = selected
    // The dialog exists only while a selection is held. Dismissing it or pressing Done resets the
    // selection to null.
    if (detail != null) {
        val block = detail.cell.block
        val close = remember(selectionState) { { selected = null } }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(detail.subject) },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The time range runs from the block's first slot start to its last slot end,
                    // so a multi-row block shows a single combined range.
                    Text(
                        text = "${text.day(detail.cell.day)} · ${block.periodLabel} · " +
                            "${block.slots.first().start}–${block.slots.last().end}",
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Every lesson in the tapped subject group gets its own set of lines. Classes,
                    // group, room and status lines appear only when they have content, while
                    // subject code and teachers are always shown.
                    detail.lessons.forEach { lesson ->
                        if (lesson.classes.isNotEmpty()) {
                            Text(
                                text.text("Classes", "班別") + ": " +
                                    lesson.classes.joinToString(" / "),
                            )
                        }
                        if (lesson.group.isNotBlank()) {
                            Text(text.text("Group", "組別") + ": " + lesson.group)
                        }
                        Text(
                            text.text("Subject code", "科目代號") + ": " +
                                lesson.subject_code,
                        )
                        Text(
                            text.text("Teachers", "老師") + ": " +
                                lesson.teachers.joinToString(" / "),
                        )
                        // The room line is left out when locationLabel is null.
                        lesson.locationLabel?.let {
                            Text(text.text("Room", "課室") + ": " + text.label(it))
                        }
                        if (!lesson.mapped) {
                            Text(
                                text.text(
                                    "Timetable mapping pending",
                                    "時間表配對待確認",
                                ),
                                color = theme.tertiary,
                            )
                        }
                        if (lesson.changes.isNotEmpty()) {
                            Text(
                                lesson.changes.map { text.label(it) }.joinToString(" · "),
                                color = theme.tertiary,
                            )
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = remember(selectionState) { { selected = null } }) {
                    Text(text.text("Done", "完成"))
                }
            },
        )
    }
}

/**
 * Row and column are zero-based grid indices, where row 0 is the header and column 0 holds the
 * labels. Rows and columns give the span and default to one cell.
 */
private data class CyclePosition(
    val row: Int,
    val column: Int,
    val rows: Int = 1,
    val columns: Int = 1,
)

/**
 * Holds the tapped block, subject and lessons together so the dialog can render from them after
 * the grid recomposes.
 */
private data class CycleSelection(
    val cell: TimetableCycleCell,
    val subject: String,
    val lessons: List<TimetableLesson>,
)
