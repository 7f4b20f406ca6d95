package hk.edu.alrolio.adminplatform.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import hk.edu.alrolio.adminplatform.timetable.TimetablePerson

private class RemovePersonIcon(
    private val strings: TimetableText,
    private val person: TimetablePerson,
) {
    @Composable
    operator fun invoke() {
        // The description names the person, so screen readers can tell each remove icon apart. It
        // is in English or Chinese, as strings chooses.
        Icon(
            Icons.Default.Close,
            contentDescription = strings.text("Remove ${person.displayLabel}", "移除 ${person.displayLabel}")
        )
    }
}
