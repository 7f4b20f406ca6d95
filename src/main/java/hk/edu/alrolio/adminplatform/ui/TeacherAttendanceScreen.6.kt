package hk.edu.alrolio.adminplatform.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

@Composable
private fun AttendanceSaveBar(
    state: TeacherAttendanceState,
    text: AttendanceText,
) {
    Surface(shadowElevation = 2.dp) {
        if (state.isECA) {
            // ECA sessions save automatically, so only the save status is shown.
            val saveStatus = when {
                state.busy -> text.t("Saving\u2026", "\u6b63\u5728\u5132\u5b58\u2026")
                // Checked after busy, so a save in progress shows "Saving…" even while an earlier
                // issue is still set.
                state.issue == null -> text.t("All changes saved", "\u6240\u6709\u66f4\u6539\u5df2\u5132\u5b58")
                else -> text.t("Changes could not be saved", "\u672a\u80fd\u5132\u5b58\u66f4\u6539")
            }
            Text(
                saveStatus,
                modifier = Modifier.fillMaxWidth().padding(10.dp),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelMedium,
            )
        } else {
            Button(
                onClick = state::markReviewed,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .heightIn(min = 44.dp),
                enabled = state.canReview,
            ) {
                // No content description because the button label already names the action.
                Icon(Icons.Default.Verified, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text(text.t("Mark reviewed", "\u78ba\u8a8d\u5df2\u8986\u6838"))
            }
        }
    }
}

@Composable
private fun AttendanceGridContainer(
    density: Density,
    state: TeacherAttendanceState,
    text: AttendanceText,
    onMarkReviewed: () -> Unit,
    headerHeight: MutableState<Float>,
    selectedState: MutableState<AttendanceStudent?>,
    dialogState: MutableState<Boolean>,
    menuState: MutableState<Boolean>,
    reviewState: MutableState<AttendanceStudent?>,
    padding: PaddingValues,
) {
    BoxWithConstraints(
        Modifier
            .padding(padding)
            .padding(horizontal = 8.dp)
            .fillMaxSize()
    ) {
        // One value drives both the grid spacing and the height sum below, so both stay in step if
        // it changes.
        val gap = 5f
        // Height left for the photo cards once the header and one gap are taken off.
        val available = maxHeight.value - headerHeight.value - gap
        // Both sizes are truncated to whole dp before choosing the column count.
        val columns = attendanceColumns(maxWidth.value.toInt(), available.toInt())
        val cardHeight = attendanceCardHeight(available, columns).dp
        LazyVerticalGrid(
            columns = GridCells.Fixed(columns),
            modifier = Modifier.fillMaxSize().testTag("attendance-photo-grid"),
            contentPadding = PaddingValues(2.dp),
            verticalArrangement = Arrangement.spacedBy(gap.dp),
            horizontalArrangement = Arrangement.spacedBy(gap.dp),
        ) {
            // The header spans the full row whatever the column count.
            item(span = { GridItemSpan(maxLineSpan) }) {
                AttendanceGridHeader(
                    density,
                    headerHeight,
                    state,
                    text,
                    onMarkReviewed,
                    selectedState,
                    dialogState,
                    menuState,
                )
            }
            // The spinner shows only before the first roster arrives; a reload with a roster
            // already present keeps the existing cards on screen.
            if (state.loading && state.roster == null) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    AttendanceLoadingItem(text)
                }
            }
            // A null roster yields no cards; the "all" filter skips the per-student status check.
            val students = (state.roster?.students ?: emptyList()).filter { student ->
                state.filter == "all" || state.status(student) == state.filter
            }
            // Keys by student id so a card keeps its place and state when the filter changes;
            // Compose rejects duplicate keys, so ids must be unique in the roster.
            items(students, key = { it.id }) { student ->
                AttendanceStudentCard(student, state, text, cardHeight, reviewState)
            }
            // Shown only once a roster exists, so an empty filter result is not confused with a
            // roster still loading.
            if (state.roster != null && students.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    AttendanceEmptyItem(text)
                }
            }
        }
    }
}
