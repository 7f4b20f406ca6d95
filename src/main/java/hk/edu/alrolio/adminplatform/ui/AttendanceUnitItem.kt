package hk.edu.alrolio.adminplatform.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Per-unit body for the teacher attendance grid — one tappable card per class,
 * tinted by the selected session and highlighted when that session's period is
 * the teacher's own. Cards are tagged `teacher.attendance.unit.<classCode>`.
 */
internal class AttendanceUnitItem(
    private val items: List<Any?>,
    private val state: TeacherAttendanceState,
    private val text: AttendanceText,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun LazyGridItemScope.invoke(index: Int) {
        // The cast throws ClassCastException unless every entry in items is an AttendanceClass.
        val unit = items[index] as AttendanceClass
        // A class with no entry for the selected period gets null, so it shows empty counts and no
        // highlight.
        val period = unit.periods[state.period]
        val counts = period?.counts ?: emptyMap()
        val mine = period?.isMine == true
        // Surfaces below half luminance count as dark and get the lighter accents.
        val isDark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
        // Accent per session (ECA / PM / other), lighter on dark surfaces.
        val accent = when {
            // ECA is checked first, so it wins over the PM accent.
            state.isECA -> if (isDark) Color(0xFFD5ACF0) else Color(0xFF7A4596)
            state.period == "PM" -> if (isDark) Color(0xFF83D7B6) else Color(0xFF137357)
            else -> if (isDark) Color(0xFF80B8FF) else Color(0xFF2164C8)
        }
        // The click handler is rebuilt only when state or unit changes; taps are disabled while
        // busy or loading.
        OutlinedCard(
            onClick = remember(state, unit) { AttendanceUnitClick(state, unit) },
            modifier = Modifier.testTag("teacher.attendance.unit.${unit.code}"),
            enabled = !state.busy && !state.loading,
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.outlinedCardColors(
                containerColor = if (mine) accent.copy(alpha = 0.12f).compositeOver(MaterialTheme.colorScheme.surface) else MaterialTheme.colorScheme.surface,
                contentColor = MaterialTheme.colorScheme.onSurface,
            ),
            border = BorderStroke(
                width = if (mine) 1.5.dp else 1.dp,
                color = if (mine) accent else MaterialTheme.colorScheme.outlineVariant,
            ),
            content = AttendanceUnitContent(mine, period, state, text, counts, unit, accent),
        )
    }
}
