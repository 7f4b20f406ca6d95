package hk.edu.alrolio.adminplatform.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import hk.edu.alrolio.adminplatform.timetable.WhereResult

/**
 * Row content for a lazy list, shaped as a LazyItemScope lambda that takes the item index.
 */
private class TimetableItemContent(
    private val items: List<WhereResult>,
    private val strings: TimetableText,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be below items.size, or this throws.
        val result = items[index]
        Column(
            Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface, RoundedCornerShape(12.dp)).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(result.name, fontWeight = FontWeight.SemiBold)
                    val subtitle = if (result.kind == "staff") {
                        strings.text("Staff", "教職員")
                    } else {
                        // Non-staff rows join class and class number with nulls dropped: "4A" and
                        // 12 give "4A · 12". If both are null, the subtitle is empty.
                        listOfNotNull(result.`class`, result.class_number?.toString()).joinToString(" · ")
                    }
                    Text(subtitle, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Capped at 140dp so a long status wraps instead of squeezing the weighted name
                // column.
                Text(
                    strings.label(result.status),
                    modifier = Modifier.widthIn(max = 140.dp),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            // Each lesson becomes one line of subject, group and labelled changes, with blanks
            // dropped. Identical lines show once, in first-seen order.
            result.lessons.map { lesson ->
                listOf(lesson.subject, lesson.group)
                    .plus(lesson.changes.map(strings::label))
                    .filter { it.isNotBlank() }
                    .joinToString(" · ")
            }
                .distinct()
                .forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
