package hk.edu.alrolio.adminplatform.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import hk.edu.alrolio.adminplatform.Language
import hk.edu.alrolio.adminplatform.timetable.TimetableDisplayBlock
import hk.edu.alrolio.adminplatform.timetable.TimetablePayload

/**
 * Renders one timetable block row for a lazy list: the time column on the left and the lessons on
 * the right.
 */
private class TimetableBlockItemContent(
    private val items: List<TimetableDisplayBlock>,
    private val data: TimetablePayload,
    private val bellsState: MutableState<String>,
    private val strings: TimetableText,
    private val modeState: MutableState<String>,
    private val dayState: MutableIntState,
    private val teacher: Boolean,
    private val language: Language
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each block must have at least one slot; first() and last() throw on an empty list.
        val block = items[index]
        val first = block.slots.first()
        val last = block.slots.last()
        Row(
            Modifier.fillMaxWidth().padding(vertical = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Column(
                Modifier.width(58.dp).padding(top = 10.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(block.periodLabel, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
                Text(first.start, style = MaterialTheme.typography.bodySmall)
                Text(last.end, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                // With both bell schedules shown, also list the half-day times for this block
                if (bellsState.value == "both" && first.period != null) {
                    val halfStart = data.bells["half"]?.firstOrNull { it.period == first.period }
                    if (halfStart != null) {
                        // If the block's last period has no half-day bell, the end falls back to
                        // the first period's half-day end. For example, a block over periods 3–4
                        // shows period 3's start and period 4's end.
                        val halfEnd = data.bells["half"]?.firstOrNull { it.period == last.period }?.end ?: halfStart.end
                        Text(
                            strings.text("Half", "半日") + "\n" + halfStart.start + "–" + halfEnd,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // A slot with no period is a break, so it is drawn as a label between dividers and
                // gets no lesson lookup.
                if (first.period == null) {
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 42.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        HorizontalDivider(Modifier.weight(1f))
                        Text(strings.label(first.label), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                        HorizontalDivider(Modifier.weight(1f))
                    }
                } else {
                    val entries = block.lessons
                    if (entries.isEmpty()) {
                        // In "date" mode pending entries are matched against the payload's
                        // cycle_day, and a null cycle_day means nothing counts as pending; other
                        // modes use the selected day instead.
                        val pendingForBlock = data.pending.any { pending ->
                            val matchesScope = when (modeState.value) {
                                "date" -> data.cycle_day != null && pending.day == data.cycle_day
                                else -> pending.day == dayState.intValue
                            }
                            matchesScope && pending.period == first.period
                        }
                        Text(
                            strings.text(
                                if (pendingForBlock) "Timetable mapping pending" else "No scheduled lesson",
                                if (pendingForBlock) "時間表配對待確認" else "沒有預定課堂"
                            ),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // groupBy keeps subjects in the order they first appear and emits one lesson
                    // block per subject; an empty list emits nothing.
                    entries.groupBy { it.subject }.forEach { (subject, group) ->
                        TimetableLessonBlock(subject, group, teacher, language)
                    }
                }
            }
        }
    }
}
