package hk.edu.alrolio.adminplatform.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp

/**
 * Renders one student card. The clash callback only writes that student into clashStudentState.
 */
private class AttendancePhotoPanelItem(
    private val items: List<AttendanceStudent>,
    private val state: TeacherAttendanceState,
    private val text: AttendanceText,
    private val cardHeight: Dp,
    private val clashStudentState: MutableState<AttendanceStudent?>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val student = items[index]
        // Clash handler is remembered per student.
        val onClash = remember(student) { { clashStudentState.value = student } }
        AttendancePhotoCard(
            student = student,
            state = state,
            text = text,
            cardHeight = cardHeight,
            onClash = onClash
        )
    }
}
