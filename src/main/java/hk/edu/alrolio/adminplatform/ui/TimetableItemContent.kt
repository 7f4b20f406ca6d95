package hk.edu.alrolio.adminplatform.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import hk.edu.alrolio.adminplatform.timetable.TimetablePerson

/**
 * Draws one row per person, showing a label and an info button that selects that person.
 */
private class TimetableItemContent(
    private val items: List<TimetablePerson>,
    private val selected: MutableState<TimetablePerson?>,
    private val strings: TimetableText,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index past the end of items throws rather than drawing an empty row.
        val person = items[index]
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f makes the label fill the width the button leaves, so the button stays at
            // the end.
            Text(
                text = person.displayLabel,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
            )
            // Only the button writes to the shared selected state; the row itself does nothing on
            // tap.
            IconButton(
                onClick = { selected.value = person },
                content = @Composable {
                    // The label is built per person, so screen readers can tell the row buttons
                    // apart.
                    Icon(
                        imageVector = Icons.Outlined.Info,
                        contentDescription = strings.openPersonAction(person),
                    )
                },
            )
        }
    }
}
