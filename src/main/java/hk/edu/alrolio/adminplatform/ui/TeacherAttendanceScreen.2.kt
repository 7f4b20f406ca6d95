package hk.edu.alrolio.adminplatform.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Refresh icon and grid content of the teacher attendance screen: the header, summary
// notice, issue, loading, class list and empty states. These members are declared
// elsewhere in the file and are called from here:
// fun AttendanceSurfaceContent(state: TeacherAttendanceState, text: AttendanceText, context: Context)
// fun headerSpan(scope: LazyGridItemSpanScope): GridItemSpan
// fun HeaderItem(state: TeacherAttendanceState, text: AttendanceText)
// fun summaryNoticeSpan(scope: LazyGridItemSpanScope): GridItemSpan
// fun SummaryNoticeItem(text: AttendanceText)
// fun issueSpan(scope: LazyGridItemSpanScope): GridItemSpan
// fun IssueItem(state: TeacherAttendanceState, text: AttendanceText, onRefresh: () -> Unit)
// fun loadingSpan(scope: LazyGridItemSpanScope): GridItemSpan
// fun LoadingItem(text: AttendanceText)
// fun unitKey(unit: AttendanceClass): Any
// fun ClassItem(unit: AttendanceClass, state: TeacherAttendanceState, text: AttendanceText)
// fun emptySpan(scope: LazyGridItemSpanScope): GridItemSpan
// fun EmptyItem(state: TeacherAttendanceState, text: AttendanceText)

@Composable
private fun RefreshIcon(text: AttendanceText) {
    Icon(Icons.Default.Refresh, text.t("Refresh attendance", "重新整理點名"))
}

@Composable
private fun AttendanceContent(
    state: TeacherAttendanceState,
    text: AttendanceText,
    context: Context,
    onRefresh: () -> Unit,
    padding: PaddingValues
) {
    // On a 400dp-wide screen, 368dp is left after padding, which fits two 178dp columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(160.dp),
        modifier = Modifier
            .padding(padding)
            .fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // maxLineSpan makes this surface fill a whole row, whatever the column count.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surface) {
                AttendanceSurfaceContent(state, text, context)
            }
        }
        item(span = ::headerSpan) { HeaderItem(state, text) }
        val summary = state.summary
        // Copied to a local so the null check smart-casts for enabled. A null summary shows no
        // notice.
        if (summary != null && !summary.enabled) item(span = ::summaryNoticeSpan) { SummaryNoticeItem(text) }
        if (state.issue != null) item(span = ::issueSpan) { IssueItem(state, text, onRefresh) }
        // The spinner only shows before the first summary arrives, so a refresh keeps the loaded
        // content on screen.
        if (state.loading && state.summary == null) item(span = ::loadingSpan) { LoadingItem(text) }
        // Stable keys let the grid keep each class item's state when the list changes or reorders;
        // Compose rejects duplicate keys, so unitKey must be unique across state.units.
        items(items = state.units, key = ::unitKey) { unit -> ClassItem(unit, state, text) }
        // Waiting for a summary keeps the empty message from flashing while the first load is
        // still running.
        if (state.summary != null && state.units.isEmpty()) item(span = ::emptySpan) { EmptyItem(state, text) }
    }
}
