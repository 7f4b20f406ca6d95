/*
 * Draws the teacher attendance screen in Compose: a chooser for mode, date and session above a
 * grid of class or activity cards, and a full-screen photo panel for the class that is open.
 * TeacherAttendanceScreen builds one TeacherAttendanceState per token and hands it to
 * NativeTeacherAttendanceScreen. The composables below read that state and call its methods, such
 * as changeMode, changeDate, changePeriod, openClass, mark, bulk, review, close and reload,
 * instead of keeping roster data of their own. The photo panel is shown while state.selectedClass
 * is non-null. Inside it, the card grid is sized by attendanceColumns and attendanceCardHeight
 * against the measured height of the panel header. Small UI state lives in remember blocks in the
 * panel: the menu flags, the header height and the student whose clash dialog is open.
 */
package hk.edu.alrolio.adminplatform.ui

import android.app.DatePickerDialog
import android.content.Context
import android.content.res.Configuration
import android.view.ContextThemeWrapper
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.BrokenImage
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import coil.compose.SubcomposeAsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import hk.edu.alrolio.adminplatform.AppConfig
import hk.edu.alrolio.adminplatform.Language
import hk.edu.alrolio.adminplatform.ui.theme.OceanBlue
import java.net.URI
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.math.ceil

@Composable
fun TeacherAttendanceScreen(
    language: Language,
    token: String,
    onLogout: () -> Unit,
    onBack: () -> Unit,
    bottomBar: @Composable () -> Unit,
    onLanguageChange: (Language) -> Unit = {}
) {
    // The scope stays alive while this composable is in composition and is passed into the state.
    // Coroutines started in it are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Keyed on token. A new token builds a fresh state and drops the old one with its data.
    // Recompositions with the same token keep the same instance and its loaded roster.
    val state = remember(token) { TeacherAttendanceState(token, scope) }
    NativeTeacherAttendanceScreen(
        language = language,
        state = state,
        onLogout = onLogout,
        onBack = onBack,
        bottomBar = bottomBar,
        onLanguageChange = onLanguageChange
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NativeTeacherAttendanceScreen(
    language: Language,
    state: TeacherAttendanceState,
    onLogout: () -> Unit,
    onBack: () -> Unit,
    bottomBar: @Composable () -> Unit,
    onLanguageChange: (Language) -> Unit = {}
) {
    // Rebuilt only when the language or the ECA flag changes, so the wording helper always matches
    // the current mode and language.
    val text = remember(state.isECA, language) { AttendanceText(language,state.isECA) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val context = LocalContext.current
    // Reload the attendance data each time the screen is resumed
    LaunchedEffect(state, lifecycle) {
        // repeatOnLifecycle starts the block each time the lifecycle reaches RESUMED and cancels
        // it when the lifecycle drops below RESUMED. So refreshFollowingTodayLoop runs only while
        // the screen is in the foreground.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            refreshFollowingTodayLoop(state)
        }
    }
    // Back first closes an open class panel and leaves the screen only when no class is selected.
    // The lambda is remembered on state and onBack, so BackHandler gets a stable callback.
    val backAction = remember(state, onBack) { { if (state.selectedClass != null) state.close() else onBack() } }
    BackHandler(
        onBack = backAction
    )
    // One reload action per state instance, used as the pull-to-refresh callback.
    val reload = remember(state) { AttendanceReloadAction(state) }
    // The pull indicator spins only while state.refreshing is set and state.loading is not. A
    // first load therefore shows the grid's own loading row instead of the pull spinner.
    Scaffold(
        topBar = {
            AppTopBar(
                text.t("Attendence", "\u9ede\u540d"),
                language=language,
                onLanguageChange = onLanguageChange,
                actions={ IconButton(onClick = state::close, enabled = !state.busy) { IconToolTip(text.t("Close", "\u95dc\u9589"), Icons.Default.Close, text.t("Close", "\u95dc\u9589")) } },
                showLanguageToggle = true
            )
        },
        bottomBar = bottomBar,
        containerColor = OceanBlue,
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = state.refreshing && !state.loading,
            onRefresh = reload,
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            // The Scaffold padding is already applied on the refresh box, so the grid gets zero
            // extra padding here. onLogout serves as the sign-in action when the error row reports
            // an expired session.
            AttendanceContent(state, text, context, onLogout, PaddingValues())
        }
    }
    // The photo panel is a Dialog drawn over this screen while a class is selected. Its dismiss
    // handler and close button call state.close.
    if (state.selectedClass != null) AttendancePhotoPanel(state, text, onLogout)
}

// The attendance content column: the mode chips, the date prompt, the
// pick-date button, the session choice and the follow-today status row.
@Composable
private fun AttendanceChooserColumn(
    state: TeacherAttendanceState,
    text: AttendanceText,
    context: Context,
) {
    Column(
        modifier = Modifier
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The mode keys are the literal strings "school" and "eca", compared with state.mode
            // and passed to changeMode. The chips are disabled while the state is busy or loading.
            listOf("school", "eca").forEach { modeName ->
                FilterChip(
                    selected = state.mode == modeName,
                    onClick = { state.changeMode(modeName) },
                    label = {
                        Text(
                            if (modeName == "school") {
                                text.t("School", "學校")
                            } else {
                                text.t("ECA", "課外活動")
                            }
                        )
                    },
                    enabled = !state.busy && !state.loading,
                )
            }
        }

        // ECA mode has no AM/PM session. The prompt and the session row below therefore leave the
        // session part out in that mode.
        Text(
            if (state.isECA) {
                text.t("Choose a date", "選擇日期")
            } else {
                text.t("Choose a date and session", "選擇日期及時段")
            },
            style = MaterialTheme.typography.titleMedium,
        )

        // The dialog opens on the chosen date and refuses days after today.
        OutlinedButton(
            onClick = { showDatePicker(context, state, text) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.busy && !state.loading,
        ) {
            DateButtonLabel(text, state)
        }

        // The AM/PM chips appear only outside ECA mode, matching the prompt above.
        if (!state.isECA) {
            SessionChoice(state = state, text = text)
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The clock icon marks a date that follows today automatically, and the touch icon
            // marks one picked by hand. The label beside the icon says the same in words.
            Icon(
                imageVector = when {
                    state.followsToday -> Icons.Default.Schedule
                    else -> Icons.Default.TouchApp
                },
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(4.dp))
            Text(
                text = if (state.followsToday) {
                    text.t("Auto · Hong Kong time", "自動 · 香港時間")
                } else {
                    text.t("Manual selection", "手動選擇")
                },
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            // Goes back to today's date and period in Hong Kong time and turns automatic
            // following on; it never turns it off.
            TextButton(
                onClick = { returnToTodayClick(state) },
                enabled = !state.busy && !state.loading,
            ) {
                Icon(
                    imageVector = Icons.Default.Refresh,
                    contentDescription = null,
                )
                Spacer(Modifier.width(4.dp))
                Text(text.t("Today", "返回今日"))
            }
        }
    }
}

// Refresh icon and grid content of the teacher attendance screen: the header, summary
// notice, issue, loading, class list and empty states. The content column is AttendanceChooserColumn;
// each row has a span helper and an item helper (chooserTitle, cardAttendanceDisabledNotice,
// attendanceErrorItem, loadingItem, emptyRosterNotice); each class card is an AttendanceUnitItem.

@Composable
private fun RefreshIcon(text: AttendanceText) {
    Icon(Icons.Default.Refresh, text.t("Refresh attendance", "重新整理點名"))
}

/**
 * Lays out the main grid. GridCells.Adaptive(160.dp) fits as many 160dp columns as the width
 * allows. For example, a 400dp width less 32dp of content padding leaves 368dp, which fits 2
 * columns with the 12dp gap. Full-line spans put the chooser and the notices on rows of their own,
 * while each class card takes a single cell.
 */
@Composable
private fun AttendanceContent(
    state: TeacherAttendanceState,
    text: AttendanceText,
    context: Context,
    onSignIn: () -> Unit,
    padding: PaddingValues
) {
    LazyVerticalGrid(
        columns = GridCells.Adaptive(160.dp),
        modifier = Modifier
            .padding(padding)
            .fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surface) {
                AttendanceChooserColumn(state, text, context)
            }
        }
        // The heading spans the whole line, as do the notice, error, loading and empty rows below.
        item(span = { spanForChooserTitle() }) { chooserTitle(state, text) }
        val summary = state.summary
        // Copying summary into a local value lets the null check smart-cast. The disabled notice
        // appears only after a summary has loaded and reports enabled as false.
        if (summary != null && !summary.enabled) item(span = { spanForCardNotice() }) { cardAttendanceDisabledNotice(text) }
        // The error row appears whenever an issue is set, above the class cards.
        if (state.issue != null) item(span = { spanForError() }) { attendanceErrorItem(state, text, onSignIn) }
        // The loading row appears only while no summary exists yet. A reload while a summary is
        // already shown keeps the old cards on screen instead.
        if (state.loading && state.summary == null) item(span = { spanForLoading() }) { loadingItem(text) }
        // Stable keys let the grid keep each class item's state when the list changes or reorders;
        // Compose rejects duplicate keys, so the class codes must be unique across state.units.
        val units = state.units
        // One renderer serves every class row; it reads its class by index from units.
        val unitItem = AttendanceUnitItem(units, state, text)
        // Each class card takes exactly one cell.
        items(
            count = units.size,
            key = ItemKeyLookup({ (it as AttendanceClass).key }, units),
            span = ItemSpanLookup({ _, _ -> GridItemSpan(1) }, units),
            contentType = ItemContentTypeLookup(NullGridItemContentType, units),
        ) { index -> unitItem(this, index) }
        // The empty notice appears only after a summary arrives with no units, so it never shows
        // during the first load.
        if (state.summary != null && state.units.isEmpty()) item(span = { spanForEmptyRoster() }) { emptyRosterNotice(state, text) }
    }
}

/**
 * Opens the platform date dialog in the app's language. The wrapper context overrides the locale
 * with text.locale right after construction, because applyOverrideConfiguration must run before
 * the wrapper's resources are first read.
 */
private fun showDatePicker(
    context: Context,
    state: TeacherAttendanceState,
    text: AttendanceText,
) {
    val localizedContext = ContextThemeWrapper(context, context.theme).apply {
        applyOverrideConfiguration(Configuration().apply { setLocale(text.locale) })
    }
    // DatePickerDialog months are zero-based, so the month is shifted by one in each direction. A
    // date in March opens at month index 2, and picking index 2 hands month 3 to changeDate.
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
    // The listener runs only when the user confirms a date. Cancelling the dialog leaves
    // state.date unchanged.
    dialog.show()
}

/**
 * Content of the date button: a calendar icon, then "Date · " followed by state.date as text.date
 * formats it.
 */
@Composable
private fun RowScope.DateButtonLabel(
    text: AttendanceText,
    state: TeacherAttendanceState,
) {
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
 * Each span helper below returns maxLineSpan, so its row stretches across every column of the
 * grid.
 */
private fun LazyGridItemSpanScope.spanForChooserTitle(): GridItemSpan =
    GridItemSpan(maxLineSpan)

/**
 * Heading above the cards. It reads "activities" in ECA mode, "teaching groups or Library" when
 * usesPeriodSevenGroups is set, and "classes" otherwise. ECA is checked first, so it wins when
 * both flags are set.
 */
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

/**
 * Shown when the loaded summary reports that card attendance is not enabled.
 */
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

/**
 * Grid-row wrapper around AttendanceError, which draws nothing while state.issue is null.
 */
@Composable
private fun LazyGridItemScope.attendanceErrorItem(
    state: TeacherAttendanceState,
    text: AttendanceText,
    onSignIn: () -> Unit,
) {
    AttendanceError(state, text, onSignIn)
}

private fun LazyGridItemSpanScope.spanForLoading(): GridItemSpan =
    GridItemSpan(maxLineSpan)

@Composable
private fun LazyGridItemScope.loadingItem(text: AttendanceText) {
    LoadingAttendance(text.t("Loading classes…", "正在載入班別…"))
}

/**
 * A class card's grid key is its code.
 */
private val AttendanceClass.key: String
    get() = code

private fun LazyGridItemSpanScope.spanForEmptyRoster(): GridItemSpan =
    GridItemSpan(maxLineSpan)

/**
 * The wording depends on usesPeriodSevenGroups. When a Period 7 roster is expected, it points the
 * teacher to the calendar and the timetable.
 */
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

/**
 * AM and PM chips. Each chip takes weight 1f so the two split the row evenly, and each label fills
 * its chip so its text is centred. The same row is used in the chooser and, capped at 180dp, in
 * the photo panel header.
 */
@Composable
private fun SessionChoice(
    state: TeacherAttendanceState,
    text: AttendanceText,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Period keys are the strings "AM" and "PM", compared with state.period and passed to
        // changePeriod.
        listOf("AM", "PM").forEach { period ->
            FilterChip(
                selected = state.period == period,
                onClick = { state.changePeriod(period) },
                label = {
                    Text(
                        text.period(period),
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center,
                    )
                },
                enabled = !state.busy && !state.loading,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Picks the photo grid column count from a width and height in dp. A short area (height under 250)
 * packs one column per 80dp of width; a narrow one (width under 600) uses 5; anything else gets
 * one column per 135dp. The result is clamped to 4..10. Examples: width 400 and height 600 give 5;
 * width 1000 gives 7; width 1500 gives 11, which is clamped to 10; width 300 with height 200 gives
 * 3, raised to 4. The default height leaves the short case out.
 */
internal fun attendanceColumns(
    width: Int,
    height: Int = Int.MAX_VALUE,
): Int {
    val widthBased =
        if (height < 250) {
            width / 80
        } else if (width < 600) {
            5
        } else {
            width / 135
        }
    return widthBased.coerceIn(4, 10)
}

// Height of one card so that 20 cards split over the given columns fit into the available height.
internal fun attendanceCardHeight(
    height: Float,
    columns: Int,
): Float {
    // Rows needed for 20 cards: 5 columns give 4 rows, 6 give ceil(3.33) = 4, and 4 give 5.
    // Columns coming from attendanceColumns are at least 4, so this division never sees zero.
    val rows = ceil(20.0f / columns)
    val spacing = 5.0f
    val infoHeight = 4.0f
    val gaps = spacing * (rows - 1)
    // Example: height 600 with 5 columns gives (600 − 4 − 15) / 4 = 145.25. Height 100 gives
    // 20.25, which is raised to the 32 minimum. Heights above about 739 hit the 180 cap.
    val cardHeight = (height - infoHeight - gaps) / rows
    return cardHeight.coerceIn(32.0f, 180.0f)
}

/**
 * Full-screen dialog for the open class. usePlatformDefaultWidth false lets it span the whole
 * screen. decorFitsSystemWindows false lets it draw under the system bars, and the status and
 * navigation bar padding then keep the content clear of them. Back presses and outside taps
 * dismiss it through state.close, but only while the state is not busy.
 */
@Composable
private fun AttendancePhotoPanel(
    state: TeacherAttendanceState,
    text: AttendanceText,
    onSignIn: () -> Unit,
) {
    // The student whose clash details are open.
    val selectedStudent = remember { mutableStateOf<AttendanceStudent?>(null) }
    Dialog(
        onDismissRequest = state::close,
        properties =
            DialogProperties(
                dismissOnBackPress = !state.busy,
                dismissOnClickOutside = !state.busy,
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
    ) {
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding(),
        ) { attendancePhotoPanelBoxContent(state, text, onSignIn, selectedStudent) }
        // The clash dialog sits inside the panel dialog and shows while a student is selected.
        // Dismissing it and pressing OK both reset the selection to null.
        selectedStudent.value?.let { student ->
            AlertDialog(
                onDismissRequest = { clearSelectedStudent(selectedStudent) },
                confirmButton = { AttendanceClashConfirm(selectedStudent, text) },
                title = { timeClashLabel(text) },
                text = { AttendanceClashDetails(text, student) },
            )
        }
    }
}

/**
 * Scaffold of the panel. The top bar holds the title column, the AM/PM chips outside ECA mode and
 * a close button. The save bar sits at the bottom, and the photo grid fills the body.
 */
@Composable
private fun BoxWithConstraintsScope.attendancePhotoPanelBoxContent(
    state: TeacherAttendanceState,
    text: AttendanceText,
    onSignIn: () -> Unit,
    clashStudent: MutableState<AttendanceStudent?>,
) {
    val density = LocalDensity.current
    // Header height in dp. It stays 0 until the header item is first measured, and until then
    // cards are sized against the whole height.
    val headerHeight = remember { mutableStateOf(0f) }
    // The three menus of the roster header: slot, filter and edit.
    val sessionMenu = remember { mutableStateOf(false) }
    // These flags are held here, not inside the header item, because the lazy grid can dispose of
    // that item when it scrolls out of view.
    val filterMenu = remember { mutableStateOf(false) }
    val editMenu = remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The title falls back in order: the roster title in the current language,
                    // then roster.title, then state.selectedTitle. With no roster loaded yet,
                    // every roster read is null and selectedTitle is used.
                    val displayTitle = (if (text.english) {
                        state.roster?.titleEn
                    } else state.roster?.titleZh)
                        ?: state.roster?.title ?: state.selectedTitle(text.english)
                    Text(displayTitle, fontWeight = FontWeight.Bold, maxLines = 1)
                    Text(
                        text.t("Photo attendance", "相片點名"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                if (!state.isECA) {
                    Box(
                        modifier = Modifier.widthIn(max = 180.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        SessionChoice(state, text)
                    }
                }
                // Remembered per state, so the close button gets the same action object on each
                // recomposition.
                val closePanel = remember(state) { AttendancePhotoCloseAction(state) }
                IconButton(onClick = closePanel, enabled = !state.busy) {
                    Icon(Icons.Default.Close, contentDescription = text.t("Close photo attendance", "關閉相片點名"))
                }
            }
        },
        bottomBar = {
            AttendanceSaveBar(state, text)
        }
    ) {
        AttendanceGridContainer(
            density, state, text, onSignIn, headerHeight, sessionMenu, filterMenu, editMenu,
            clashStudent, it
        )
    }
}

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
            // Outside ECA mode the bar offers "Mark reviewed", which calls state.review. The
            // button is enabled only when state.canReview is true.
            Button(
                onClick = remember(state) { AttendancePhotoReviewAction(state) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .heightIn(min = 44.dp),
                enabled = state.canReview,
            ) {
                Icon(Icons.Default.Verified, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text(text.t("Mark reviewed", "\u78ba\u8a8d\u5df2\u8986\u6838"))
            }
        }
    }
}

/**
 * Sizes and lays out the photo grid. Example: a 700dp-high box with a 120dp header leaves 575dp.
 * At a width of 400dp that gives 5 columns, 4 rows and cards of (575 − 4 − 15) / 4 = 139dp.
 */
@Composable
private fun AttendanceGridContainer(
    density: Density,
    state: TeacherAttendanceState,
    text: AttendanceText,
    onSignIn: () -> Unit,
    headerHeight: MutableState<Float>,
    sessionMenu: MutableState<Boolean>,
    filterMenu: MutableState<Boolean>,
    editMenu: MutableState<Boolean>,
    clashStudent: MutableState<AttendanceStudent?>,
    padding: PaddingValues,
) {
    BoxWithConstraints(
        Modifier
            .padding(padding)
            .padding(horizontal = 8.dp)
            .fillMaxSize()
    ) {
        val gap = 5f
        // Height left for the photo cards once the header and one gap are taken off.
        val available = maxHeight.value - headerHeight.value - gap
        // Reading headerHeight here makes the columns and the card height be recomputed whenever
        // the header's measured size changes.
        val columns = attendanceColumns(maxWidth.value.toInt(), available.toInt())
        val cardHeight = attendanceCardHeight(available, columns).dp
        LazyVerticalGrid(
            columns = GridCells.Fixed(columns),
            modifier = Modifier.fillMaxSize().testTag("attendance-photo-grid"),
            contentPadding = PaddingValues(2.dp),
            verticalArrangement = Arrangement.spacedBy(gap.dp),
            horizontalArrangement = Arrangement.spacedBy(gap.dp),
        ) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                PhotoPanelItem(
                    density,
                    headerHeight,
                    state,
                    text,
                    onSignIn,
                    sessionMenu,
                    filterMenu,
                    editMenu,
                )
            }
            // The loading row appears only before the first roster arrives. Later reloads keep the
            // current cards on screen.
            if (state.loading && state.roster == null) {
                loadingItemContent(text)
            }
            // The filter value "all" keeps every student. Any other value keeps the students whose
            // state.status equals it, and that includes the empty status code.
            val students = (state.roster?.students ?: emptyList()).filter { student ->
                state.filter == "all" || state.status(student) == state.filter
            }
            val studentItem = AttendancePhotoPanelItem(students, state, text, cardHeight, clashStudent)
            // Students are keyed by id, so ids must be unique within a roster for the grid to
            // accept them.
            items(
                count = students.size,
                key = ItemKeyLookup({ (it as AttendanceStudent).studentItemKey }, students),
                contentType = ItemContentTypeLookup(AttendancePhotoPanelItemsKey, students),
            ) { index -> studentItem(this, index) }
            // Shown when a loaded roster has nobody matching the filter, which also covers an
            // empty roster.
            if (state.roster != null && students.isEmpty()) {
                emptyFilterContent(text)
            }
        }
    }
}

/**
 * Header row of the photo grid. It holds the ECA slot menu, the filter and edit menus, the status
 * totals and the roster notices, followed by any error box.
 */
@Composable
public fun LazyGridItemScope.PhotoPanelItem(
    density: Density,
    headerHeight: MutableState<Float>,
    state: TeacherAttendanceState,
    text: AttendanceText,
    onSignIn: () -> Unit,
    sessionMenu: MutableState<Boolean>,
    filterMenu: MutableState<Boolean>,
    editMenu: MutableState<Boolean>,
) {
    Column(
        // Remembers the measured header height in dp; the photo cards share what is left.
        modifier = Modifier
            .onSizeChanged { size -> headerHeight.value = with(density) { size.height.toDp().value } },
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (state.isECA) {
            Box(modifier = Modifier.fillMaxWidth()) {
                // The button shows the slot whose id matches state.selectedSlot. It falls back to
                // "Select slot" when no slot matches or no roster is loaded.
                val slot = state.roster
                    ?.slots
                    ?.firstOrNull { slot -> slot.id == state.selectedSlot }
                TextButton(
                    enabled = !state.busy && !state.loading,
                    onClick = {
                        sessionMenu.value = true
                    },
                ) {
                    Text(slot?.let { slot -> sessionLabel(slot, text) } ?: text.t("Select slot", "選擇時段"))
                    Text("▾")
                }
                DropdownMenu(
                    expanded = sessionMenu.value,
                    onDismissRequest = { sessionMenu.value = false },
                ) {
                    // Each entry shows the slot's label and its date. The slot id is captured
                    // before the click lambda, and the menu closes before chooseSlot runs.
                    state.roster?.slots.orEmpty().forEach { visibleSlot ->
                        val slotId = visibleSlot.id
                        DropdownMenuItem(
                            text = {
                                Text(sessionLabel(visibleSlot, text))
                                Text(visibleSlot.date)
                            },
                            onClick = {
                                sessionMenu.value = false
                                state.chooseSlot(slotId)
                            },
                        )
                    }
                }
            }
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The left-hand text reads "Filter" in ECA mode and shows the chosen date otherwise.
            Text(
                text = if (state.isECA) {
                    text.t("Filter", "篩選")
                } else {
                    text.date(state.date)
                },
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
            )
            Box {
                TextButton(
                    onClick = {
                        filterMenu.value = true
                    },
                ) {
                    Text(bulkFilterLabel(text, state.filter))
                    Text("▾")
                }
                DropdownMenu(
                    expanded = filterMenu.value,
                    onDismissRequest = { filterMenu.value = false },
                ) {
                    // Choosing an item writes state.filter directly. The grid's student filter
                    // picks up the new value on the next recomposition.
                    bulkFilterItems(text, state.filter).forEach { item ->
                        DropdownMenuItem(
                            text = { Text(item.label) },
                            onClick = {
                                filterMenu.value = false
                                state.filter = item.filter
                            },
                        )
                    }
                }
            }
            Box {
                // Opens only when the roster is editable and nothing is busy or loading. Each
                // entry closes the menu and then marks the whole roster.
                IconButton(
                    enabled = state.editable && !state.busy && !state.loading,
                    onClick = {
                        editMenu.value = true
                    },
                ) {
                    Text(text.t("Edit", "編輯"), color = MaterialTheme.colorScheme.primary)
                }
                DropdownMenu(
                    expanded = editMenu.value,
                    onDismissRequest = { editMenu.value = false },
                ) {
                    // The entries differ between ECA and school rosters; see bulkStatusMenuItems.
                    state.bulkStatusMenuItems(text, editMenu)
                }
            }
        }
        val roster = state.roster
        if (roster != null) {
            // Status codes summarised after the total; ECA rosters have an extra "E" code.
            val codes = if (state.isECA) listOf("P", "X", "L", "E", "") else listOf("P", "X", "L", "")
            // Example for a school roster with 30 students: "Total 30 · " followed by four status
            // labels, each with its count, joined by " · ". These counts come from state.status
            // for each student, not from the class summary counts.
            val counts = codes.joinToString(" · ") { code ->
                state.statusCountLabel(code, text, roster)
            }
            Text(
                text = text.t("Total", "共") + " " + roster.students.size + " · " + counts,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            if (state.isECA && roster.students.any { student -> student.hasClash }) {
                Text(
                    text = text.t("⚠ Time clash · Tap the clock badge for details", "⚠ 撞時間 · 按時鐘標記查看詳情"),
                    color = Color(0xFFBA7800),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The reviewer and the review time appear only for school rosters that have been
            // reviewed.
            if (!state.isECA && roster.review.reviewed) {
                Text(
                    text = text.t("Reviewed by", "已覆核：") + " " + roster.review.by + " · " + text.reviewedTime(roster.review.at),
                    color = Color(0xFF16825D),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            if (state.isECA) {
                // Compares the slot's date with the ISO form of state.date (yyyy-MM-dd). When they
                // differ, the roster is showing a meeting from another day and the note says so.
                val shownSlot = roster.slots
                    ?.firstOrNull { slotData -> slotData.id == state.selectedSlot }
                    ?.takeIf { slotData -> slotData.date != state.date.toString() }
                if (shownSlot != null) {
                    Text(
                        text = text.t("No meeting on chosen date. Showing", "所選日期沒有活動，現顯示") + " " + shownSlot.date,
                        color = Color(0xFFBA7800),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // A missing session counts as not applicable, as does a session whose enabled flag is
            // false.
            if (roster.session?.enabled != true) {
                Text(text.t("This session is not applicable.", "此時段不適用。"), style = MaterialTheme.typography.labelSmall)
            }
        }
        // The error box draws nothing when no issue is set.
        AttendanceError(state = state, text = text, onSignIn = onSignIn)
    }
}

@Composable
private fun TeacherAttendanceState.bulkStatusMenuItems(
    text: AttendanceText,
    menuExpanded: MutableState<Boolean>
) {
    // Codes sent to bulk: "P" in both modes, "E" and "PENDING" only for ECA rosters, and "AUTO"
    // only for school rosters.
    DropdownMenuItem(
        text = { Text(text.t("Mark all attended", "全部設為出席")) },
        onClick = { menuExpanded.value = false; bulk("P") }
    )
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
    // Example: for students whose statuses are P, P and X, the label for code "P" is the P status
    // name followed by 2.
    val count = roster.students.count { status(it) == code }
    return "${text.status(code)} $count"
}

private fun LazyGridItemSpanScope.photoGridSpan(): GridItemSpan =
    GridItemSpan(maxLineSpan)

/**
 * The loading row spans the full line and shows only before a roster arrives.
 */
private fun LazyGridScope.loadingItemContent(text: AttendanceText) {
    item(span = { photoGridSpan() }) {
        LoadingAttendance(text.t("Loading students…", "正在載入學生…"))
    }
}

/**
 * A photo card's grid key is the student id.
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

// Dialog text listing the student's name and every overlapping activity.
@Composable
private fun AttendanceClashDetails(text: AttendanceText, student: AttendanceStudent) {
    // Chinese mode uses the Chinese name when it is present, and the English name otherwise.
    val name = if (!text.english && student.chineseName.isNotEmpty()) student.chineseName else student.englishName
    // Each clash becomes "code · title" followed by "date start–end" on a second line. Clashes are
    // separated by a blank line, and a null or empty list falls back to a generic sentence.
    val details = (student.clashes ?: emptyList()).map { clash ->
        "${clash.code} \u00b7 ${if (text.english) clash.titleEn else clash.titleZh}\n${clash.date} ${clash.start}\u2013${clash.end}"
    }.joinToString("\n\n")
    Text(
        name + "\n\n" + details.ifEmpty {
            text.t("Another activity overlaps this meeting.", "另一個活動與此時段重疊。")
        }
    )
}

// Confirm button that closes the clash dialog.
@Composable
private fun AttendanceClashConfirm(selected: MutableState<AttendanceStudent?>, text: AttendanceText) {
    TextButton(onClick = { selected.value = null }) {
        Text(text.t("OK", "確定"))
    }
}

/**
 * Tapping the card calls state.mark for this student. Taps are disabled unless the roster is
 * editable and nothing is saving or loading.
 */
@Composable
private fun AttendancePhotoCard(
    student: AttendanceStudent,
    state: TeacherAttendanceState,
    text: AttendanceText,
    cardHeight: Dp,
    onClash: () -> Unit
) {
    val status = state.status(student)
    // Tint and border follow the student's attendance status.
    val accent = Color(
        when (status) {
            "P" -> 0xFF16825D
            "L" -> 0xFFBA7800
            "E" -> 0xFF3176B8
            "X" -> 0xFFD44957
            else -> 0xFF8794A6
        }
    )
    val context: Context = LocalContext.current
    OutlinedCard(
        onClick = { state.mark(student) },
        enabled = state.editable && !state.saving && !state.loading,
        shape = RoundedCornerShape(7.dp),
        colors = CardDefaults.outlinedCardColors(containerColor = accent.copy(alpha = 0.045f)),
        border = BorderStroke(1.dp, accent.copy(alpha = 0.35f))
    ) {
        // BoxWithConstraints gives the content maxWidth for the wide-card test. The card's height
        // is fixed to cardHeight, so every cell lines up.
        BoxWithConstraints(
            Modifier
                .fillMaxWidth()
                .height(cardHeight)
                .testTag("attendance-student-" + student.id)
                .background(Color(0xFFF0F3F7))
        ) {
            AttendancePhotoCardContent(text, student, cardHeight, status, accent, state, onClash, context)
        }
    }
}

// Box content of an attendance photo card: the photo, the two caption lines, the status badge and the
// clash or pending overlays.
@Composable
private fun BoxWithConstraintsScope.AttendancePhotoCardContent(
    text: AttendanceText,
    student: AttendanceStudent,
    cardHeight: Dp,
    status: String,
    badgeColor: Color,
    state: TeacherAttendanceState,
    onClash: () -> Unit,
    context: Context
) {
    // The English name shows in English mode, or whenever the Chinese name is empty.
    val showEnglish = text.english || student.chineseName.isEmpty()
    val wideCard = maxWidth >= 120.dp
    // Base caption heights in dp before font scaling. English names get two lines: 30 on cards at
    // least 120dp wide and 28 on narrower ones. Chinese names get one 16dp line. The class line
    // adds 18 to either.
    val nameLineBaseHeight = if (showEnglish) if (wideCard) 30 else 28 else 16
    val captionBaseHeight = nameLineBaseHeight + 18
    val fontScale = LocalDensity.current.fontScale
    val nameLineHeight = (nameLineBaseHeight * fontScale).dp
    // Both heights grow with the system font scale. Example: an English name on a wide card at
    // scale 1.2 gives a 36dp name line and a 57.6dp caption, so a 145dp card leaves 87.4dp for the
    // photo.
    val captionHeight = (captionBaseHeight * fontScale).dp
    // Clamped at zero, so a large font on a short card leaves no photo instead of a negative
    // height.
    val photoHeight = (cardHeight - captionHeight).coerceAtLeast(0.dp)
    // Crop fills the photo box when the box is close to portrait. Wider boxes use Fit and keep the
    // whole photo visible.
    val portraitFill = attendancePortraitFills(photoHeight.value, maxWidth.value)
    // Only photo paths that stay on the platform origin are loaded, so the bearer token is never sent elsewhere.
    val photoUrl = remember(student.photo) {
        val origin = URI(AppConfig.serverUrl("https://admin.school.example/"))
        // Relative photo paths resolve against the origin. A malformed path makes resolve throw,
        // and runCatching turns that into null. An empty path also gives null.
        student.photo.takeIf(String::isNotEmpty)
            ?.let { runCatching { origin.resolve(it) }.getOrNull() }
            ?.takeIf { it.scheme == origin.scheme && it.host == origin.host && it.port == origin.port }
            ?.toString()
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The disk cache is off, and the memory cache key includes the token's hash, so a
        // different token normally gets a separate memory entry. A null photoUrl gives Coil no
        // data, so the error icon shows.
        SubcomposeAsyncImage(
            model = ImageRequest.Builder(context)
                .data(photoUrl)
                .addHeader("Authorization", "Bearer ${state.token}")
                .memoryCacheKey("attendance:${state.token.hashCode()}:$photoUrl")
                .diskCachePolicy(CachePolicy.DISABLED)
                .build(),
            contentDescription = student.englishName,
            modifier = Modifier
                .fillMaxWidth()
                .height(photoHeight)
                .testTag("attendance-photo-${student.id}"),
            contentScale = if (portraitFill) ContentScale.Crop else ContentScale.Fit,
            alignment = Alignment.TopCenter,
            loading = {
                Icon(
                    Icons.Rounded.AccountCircle,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(12.dp)
                        .size(52.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            },
            error = {
                Icon(
                    Icons.Rounded.BrokenImage,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(12.dp)
                        .size(52.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        )
        // The caption is fixed to captionHeight, so the photo and the caption together fill the
        // card height.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(captionHeight)
                .testTag("attendance-caption-${student.id}")
                .background(MaterialTheme.colorScheme.surface)
                .padding(horizontal = 4.dp, vertical = 3.dp),
            verticalArrangement = Arrangement.spacedBy(1.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // English names wrap to two lines with an ellipsis, and Chinese names take one line.
            // English text uses a smaller font and line height on narrow cards.
            Text(
                text = if (showEnglish) student.englishName else student.chineseName,
                modifier = Modifier
                    .height(nameLineHeight)
                    .testTag("attendance-name-${student.id}"),
                fontSize = if (showEnglish && !wideCard) 11.sp else 12.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = when {
                    showEnglish && wideCard -> 14.sp
                    showEnglish -> 12.sp
                    else -> 16.sp
                },
                maxLines = if (showEnglish) 2 else 1,
                overflow = TextOverflow.Ellipsis
            )
            // Shows classCode-classNumber, with a dash when the number is null.
            Text(
                text = "${student.classCode}-${student.classNumber ?: "—"}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp,
                maxLines = 1,
                lineHeight = 11.sp
            )
        }
    }
    // The badge sits in the top-end corner over the photo. X shows as A, and any other code,
    // including the empty one, shows a minus sign.
    Text(
        when (status) {
            "P" -> "✓"
            "E" -> text.t("E", "免")
            "X" -> text.t("A", "缺")
            "L" -> text.t("L", "遲")
            else -> "−"
        },
        modifier = Modifier
            .align(Alignment.TopEnd)
            .padding(3.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(badgeColor)
            .padding(horizontal = 5.dp, vertical = 3.dp),
        color = Color.White,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
    )
    // The clash button appears only for ECA students with a clash. Tapping it stores this student
    // as the clash student, which opens the dialog in AttendancePhotoPanel.
    if (state.isECA && student.hasClash) {
        IconButton(
            onClick = onClash,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(3.dp)
                .size(32.dp)
        ) {
            Icon(
                Icons.Rounded.WarningAmber,
                contentDescription = text.t("Schedule clash", "課程重疊"),
                tint = MaterialTheme.colorScheme.error
            )
        }
    }
    // Non-clash students with a pending change get a small overlay in the top-start corner.
    if (student.id in state.pending && !student.hasClash) {
        // This overlay and the clash button both sit at TopStart. Leaving clash students out keeps
        // the two from stacking in that corner.
        Surface(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(3.dp),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.9f)
        ) {
            CircularProgressIndicator(
                modifier = Modifier
                    .padding(4.dp)
                    .size(14.dp),
                strokeWidth = 2.dp
            )
        }
    }
}

@Composable
private fun ClashIcon(text: AttendanceText) {
    Icon(
        imageVector = Icons.Default.Schedule,
        contentDescription = text.t("Time clash details", "撞時間詳情"),
        modifier = Modifier
            .size(21.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(Color(0xFFFFE9A0))
            .padding(3.dp),
        tint = Color(0xFF855500)
    )
}

/**
 * Draws nothing while no issue is set. An expired session offers "Sign in again" through onSignIn,
 * and any other issue offers "Retry", which calls state.reload. The button is disabled while busy.
 */
@Composable
private fun AttendanceError(state: TeacherAttendanceState, text: AttendanceText, onSignIn: () -> Unit) {
    val issue = state.issue ?: return
    Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.errorContainer) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(text.issue(issue), style = MaterialTheme.typography.bodyMedium)
            TextButton(
                onClick = { if (issue == AttendanceIssue.EXPIRED) onSignIn() else state.reload() },
                enabled = !state.busy
            ) {
                Text(
                    if (issue == AttendanceIssue.EXPIRED) {
                        text.t("Sign in again", "重新登入")
                    } else {
                        text.t("Retry", "重試")
                    }
                )
            }
        }
    }
}

/**
 * A centred row with a small spinner and the given label, used for both the class and the student
 * loading rows.
 */
@Composable
private fun LoadingAttendance(label: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(20.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
        Spacer(modifier = Modifier.width(12.dp))
        Text(label)
    }
}

// True when the height is at least 90% of the width.
fun attendancePortraitFills(height: Float, width: Float): Boolean = height >= width * 0.9f

/**
 * Per-unit body for the teacher attendance grid — one tappable card per class,
 * tinted by the selected session and highlighted when that session's period is
 * the teacher's own. Cards are tagged `teacher.attendance.unit.<classCode>`.
 */
internal class AttendanceUnitItem(
    private val items: List<Any?>,
    private val state: TeacherAttendanceState,
    private val text: AttendanceText,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Items are typed Any? to suit the key and content-type lookups, so each entry is cast
        // back to AttendanceClass here.
        val unit = items[index] as AttendanceClass
        // The class's data for the chosen session, looked up by its AM/PM key. When the class has
        // no entry for that key, counts are empty and the card is not highlighted.
        val period = unit.periods[state.period]
        val counts = period?.counts ?: emptyMap()
        val mine = period?.isMine == true
        // Surfaces with luminance under 0.5 count as dark and get the lighter accent.
        val isDark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
        // Accent per session (ECA / PM / other), lighter on dark surfaces.
        val accent = when {
            state.isECA -> if (isDark) Color(0xFFD5ACF0) else Color(0xFF7A4596)
            state.period == "PM" -> if (isDark) Color(0xFF83D7B6) else Color(0xFF137357)
            else -> if (isDark) Color(0xFF80B8FF) else Color(0xFF2164C8)
        }
        // The open action is remembered per state and class and opens this class by its code. The
        // teacher's own classes get the accent blended at 12% over the surface and a 1.5dp accent
        // border.
        OutlinedCard(
            onClick = remember(state, unit) { OpenAttendanceClassAction(state, unit) },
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

/**
 * Renders one student's photo card by index. It carries the card height and the panel's
 * clash-student state down to each card.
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

// Default item content type of the photo grid.
private object AttendancePhotoPanelItemsKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so all student cards share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}

/**
 * Each action class wraps a single state call. Callers remember one instance per state, so the
 * same object is passed to onClick on every recomposition.
 */
private class AttendancePhotoCloseAction(
    private val state: TeacherAttendanceState
) : () -> Unit {
    override fun invoke() {
        state.close()
    }
}

private class AttendancePhotoReviewAction(
    private val state: TeacherAttendanceState
) : () -> Unit {
    override fun invoke() {
        state.review()
    }
}

private class AttendanceReloadAction(
    private val state: TeacherAttendanceState
) : () -> Unit {
    override fun invoke() {
        state.reload()
    }
}

private class OpenAttendanceClassAction(
    private val state: TeacherAttendanceState,
    private val row: AttendanceClass
) : () -> Unit {
    /**
     * Opens the class by its code, the same value used as its grid key.
     */
    override fun invoke() {
        state.openClass(row.code)
    }
}

/**
 * Body of one class card: the title, the teacher's part in the session, the review state, the
 * status counts and the lessons of a teaching group.
 */
private fun AttendanceUnitContent(
    mine: Boolean,
    period: AttendancePeriod?,
    state: TeacherAttendanceState,
    text: AttendanceText,
    counts: Map<String, Int>,
    unit: AttendanceClass,
    accent: Color,
): @Composable ColumnScope.() -> Unit = {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The title uses the accent colour on the teacher's own session and the default colour
        // otherwise.
        Text(unit.displayTitle(text.english), fontWeight = FontWeight.Bold, color = if (mine) accent else Color.Unspecified)
        // The responsibility line shows only when the label is non-empty.
        period?.responsibilityLabel(text.english)?.takeIf { it.isNotEmpty() }?.let {
            Text(it, color = accent, style = MaterialTheme.typography.labelSmall)
        }
        // The session state line appears only when the class has data for the chosen period.
        if (period != null) Text(text.state(period.state), style = MaterialTheme.typography.labelMedium)
        // Counts come from the class summary map, and a missing code shows 0. Example: counts of
        // P=20 and X=2 on a school card give 20, 2, 0 and 0 after the four status labels.
        val codes = if (state.isECA) listOf("P", "X", "L", "E", "") else listOf("P", "X", "L", "")
        Text(
            codes.joinToString(" · ") { code -> text.status(code) + " " + (counts[code] ?: 0) },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        // A teaching group's lesson description shows only when it is non-empty.
        unit.lessonDescription?.takeIf { it.isNotEmpty() }?.let {
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
    }
}

// A meeting slot as the slot menu shows it: its label and its times.
private fun sessionLabel(slot: AttendanceSlot, text: AttendanceText): String =
    slot.label.ifEmpty { text.t("Meeting", "活動") } + " · " + slot.start + "–" + slot.end

// The roster filter: every student, or those with one status.
private fun bulkFilterLabel(text: AttendanceText, filter: String): String =
    if (filter == "all") text.t("All", "全部") else text.status(filter)

/**
 * Pairs a filter-menu label with the filter value that choosing it writes to state.filter.
 */
private class AttendanceFilterItem(val label: String, val filter: String)

// The filters offered for the roster, the current one ticked; "E" is for ECA rosters only.
private fun bulkFilterItems(text: AttendanceText, current: String): List<AttendanceFilterItem> =
    (listOf("all", "P", "X", "L") + (if (text.eca) listOf("E") else emptyList()) + "").map { filter ->
        AttendanceFilterItem((if (filter == current) "✓ " else "") + bulkFilterLabel(text, filter), filter)
    }
