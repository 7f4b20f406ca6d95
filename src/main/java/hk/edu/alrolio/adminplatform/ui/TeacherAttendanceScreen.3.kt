package hk.edu.alrolio.adminplatform.ui

import android.app.DatePickerDialog
import android.content.Context
import android.content.res.Configuration
import android.view.ContextThemeWrapper
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate

private fun showDatePicker(
    context: Context,
    state: TeacherAttendanceState,
    text: AttendanceText,
) {
    val localizedContext = ContextThemeWrapper(context, context.theme).apply {
        // The override configuration makes the dialog's month and weekday names follow the app's
        // chosen language instead of the device locale. It has to be applied before the dialog
        // reads any resources from this context.
        applyOverrideConfiguration(Configuration().apply { setLocale(text.locale) })
    }
    val dialog = DatePickerDialog(
        localizedContext,
        { _, y, m, d -> state.changeDate(LocalDate.of(y, m + 1, d)) },
        state.date.year,
        state.date.monthValue - 1,
        state.date.dayOfMonth,
    )
    // Latest selectable moment is the end of today in the attendance zone.
    dialog.datePicker.maxDate = LocalDate.now(attendanceZone)
        .plusDays(1)
        .atStartOfDay(attendanceZone)
        .toInstant()
        .toEpochMilli() - 1
    dialog.show()
}

@Composable
private fun RowScope.DateButtonLabel(
    text: AttendanceText,
    state: TeacherAttendanceState,
) {
    // The icon is decorative because the text beside it already names the date.
    Icon(Icons.Default.CalendarMonth, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text(text.t("Date", "日期") + " · " + text.date(state.date))
}

private fun returnToTodayClick(state: TeacherAttendanceState) {
    state.returnToToday()
}

@Composable
private fun RowScope.returnToTodayLabel(text: AttendanceText) {
    Text(text.t("Return to today", "返回今日"))
}

/**
 * maxLineSpan makes the title fill a whole row above the class cards, whatever the column count.
 * The other span helpers do the same for their rows.
 */
private fun LazyGridItemSpanScope.spanForChooserTitle(): GridItemSpan =
    GridItemSpan(maxLineSpan)

@Composable
private fun LazyGridItemScope.chooserTitle(
    state: TeacherAttendanceState,
    text: AttendanceText,
) {
    Text(
        text = text.t(
            when {
                state.isECA -> "Choose an activity"
                state.usesPeriodSevenGroups -> "Choose a teaching group or Library"
                else -> "Choose a class"
            },
            when {
                state.isECA -> "選擇課外活動"
                state.usesPeriodSevenGroups -> "選擇教學組別或圖書館"
                else -> "選擇班別"
            },
        ),
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.Bold,
    )
}

private fun LazyGridItemSpanScope.spanForCardNotice(): GridItemSpan =
    GridItemSpan(maxLineSpan)

@Composable
private fun LazyGridItemScope.cardAttendanceDisabledNotice(text: AttendanceText) {
    Text(
        text = text.t(
            "Card attendance is not enabled. Set the school schedule before use.",
            "拍卡點名尚未啟用，請先設定學校點名時間。",
        ),
        style = MaterialTheme.typography.bodyMedium,
    )
}

private fun LazyGridItemSpanScope.spanForError(): GridItemSpan =
    GridItemSpan(maxLineSpan)

@Composable
private fun LazyGridItemScope.attendanceErrorItem(
    state: TeacherAttendanceState,
    text: AttendanceText,
    onRetry: () -> Unit,
) {
    AttendanceError(state, text, onRetry)
}

private fun LazyGridItemSpanScope.spanForLoading(): GridItemSpan =
    GridItemSpan(maxLineSpan)

@Composable
private fun LazyGridItemScope.loadingItem(text: AttendanceText) {
    LoadingAttendance(text.t("Loading classes…", "正在載入班別…"))
}

/**
 * The class code is the lazy grid key. Compose rejects duplicate keys, so codes must be unique
 * within one roster list.
 */
private val AttendanceClass.key: String
    get() = code

private fun LazyGridItemSpanScope.spanForEmptyRoster(): GridItemSpan =
    GridItemSpan(maxLineSpan)

@Composable
private fun LazyGridItemScope.emptyRosterNotice(
    state: TeacherAttendanceState,
    text: AttendanceText,
) {
    Text(
        text = text.t(
            if (state.usesPeriodSevenGroups) {
                "No Period 7 roster is available. Check the School Calendar and timetable."
            } else {
                "No class roster is available for this date."
            },
            if (state.usesPeriodSevenGroups) {
                "此日期沒有第七堂名單，請檢查校曆及時間表。"
            } else {
                "此日期沒有班級名單。"
            },
        ),
    )
}
