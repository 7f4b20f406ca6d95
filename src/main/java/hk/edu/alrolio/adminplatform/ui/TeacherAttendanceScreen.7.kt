package hk.edu.alrolio.adminplatform.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun TeacherAttendanceState.bulkStatusMenuItems(
    text: AttendanceText,
    menuExpanded: MutableState<Boolean>
) {
    DropdownMenuItem(
        text = { Text(text.t("Mark all attended", "全部設為出席")) },
        onClick = { menuExpanded.value = false; bulk("P") }
    )
    // Exempt and pending bulk options exist only for ECA sessions. Other sessions get a restore to
    // automatic results instead.
    if (isECA) {
        DropdownMenuItem(
            text = { Text(text.t("Mark all exempt", "全部設為豁免")) },
            onClick = { menuExpanded.value = false; bulk("E") }
        )
        DropdownMenuItem(
            text = { Text(text.t("Set all pending", "全部設為未點名")) },
            onClick = { menuExpanded.value = false; bulk("PENDING") }
        )
    } else {
        DropdownMenuItem(
            text = { Text(text.t("Restore automatic results", "恢復自動點名結果")) },
            onClick = { menuExpanded.value = false; bulk("AUTO") }
        )
    }
}

// Status name followed by how many students in the roster currently have that status.
private fun TeacherAttendanceState.statusCountLabel(
    code: String,
    text: AttendanceText,
    roster: AttendanceRoster
): CharSequence {
    // Each label rescans the whole roster, one pass per status shown.
    val count = roster.students.count { status(it) == code }
    return "${text.status(code)} $count"
}

/**
 * maxLineSpan makes the item fill a whole row whatever the column count.
 */
private fun LazyGridItemSpanScope.photoGridSpan(): GridItemSpan =
    GridItemSpan(maxLineSpan)

private fun LazyGridScope.loadingItemContent(text: AttendanceText) {
    item(span = { photoGridSpan() }) {
        LoadingAttendance(text.t("Loading students…", "正在載入學生…"))
    }
}

/**
 * Keys must be unique within the grid, since Compose throws on a duplicate id. Keying by id keeps
 * each student's item state with that student when the filter or order changes.
 */
private val AttendanceStudent.studentItemKey: Any
    get() = id

private fun LazyGridItemSpanScope.photoGridEmptySpan(): GridItemSpan =
    GridItemSpan(maxLineSpan)

private fun LazyGridScope.emptyFilterContent(text: AttendanceText) {
    item(span = { photoGridEmptySpan() }) {
        Text(text.t("No students in this filter.", "此篩選沒有學生。"))
    }
}

private fun clearSelectedStudent(selectedStudent: MutableState<AttendanceStudent?>) {
    selectedStudent.value = null
}

@Composable
private fun timeClashLabel(text: AttendanceText) {
    Text(text.t("Time clash", "撞時間"))
}
