/*
 * Chooses which teacher screen to show from the view model's current flow, and provides the pieces
 * the teacher screens share: a scaffold with top bar and overflow menu, a horizontally scrolling
 * bottom navigation bar trimmed by the teacher's permissions, a back handler that returns to the
 * records screen, and a row of choice chips. All state comes from the one AppViewModel passed
 * down. Its flow picks the screen and the highlighted tab, its language picks every label through
 * tr, and its unread count badges Messages. Callbacks are small objects holding that view model,
 * wrapped in remember(viewModel) so one instance is reused across recompositions while the view
 * model is the same.
 */
package hk.edu.alrolio.adminplatform.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.HowToReg
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import hk.edu.alrolio.adminplatform.AppFlow
import hk.edu.alrolio.adminplatform.AppViewModel
import hk.edu.alrolio.adminplatform.Language
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Every teacher screen: AppRoot hands each `AppFlow.TEACHER_*` flow here, and this picks its screen.
 */
@Composable
fun TeacherRoot(viewModel: AppViewModel) {
    // Any flow without a branch here falls to else and composes nothing, so a non-teacher flow
    // routed here leaves the area blank.
    when (viewModel.flow) {
        AppFlow.TEACHER_RECORDS -> TeacherRecordsScreen(viewModel)
        AppFlow.TEACHER_MY_CLASS -> TeacherMyClassScreen(viewModel)
        AppFlow.TEACHER_STUDENT_PROFILE -> TeacherStudentProfileScreen(viewModel)
        AppFlow.TEACHER_CREATE -> TeacherCreateScreen(viewModel)
        AppFlow.TEACHER_APPROVAL -> TeacherApprovalScreen(viewModel)
        AppFlow.TEACHER_SUMMONS -> TeacherSummonsScreen(viewModel)
        AppFlow.TEACHER_SUMMON_CREATE -> TeacherSummonCreateScreen(viewModel)
        AppFlow.TEACHER_SOS -> TeacherSOSScreen(viewModel)
        // The attendance screen receives plain values and callbacks instead of the view model. Its
        // token is fetched through getAttendanceAccessToken on every composition of this branch.
        // The bottom bar is passed as a lambda so it composes inside that screen's own frame.
        AppFlow.TEACHER_ATTENDANCE -> TeacherAttendanceScreen(
            language = viewModel.language,
            token = viewModel.getAttendanceAccessToken(),
            onLogout = remember(viewModel) { Logout145(viewModel) },
            onBack = remember(viewModel) { BackToTeacherRecords149(viewModel) },
            bottomBar = { TeacherBottomBar(viewModel) },
            onLanguageChange = remember(viewModel) { UpdateLanguage147(viewModel) },
        )
        AppFlow.TEACHER_CALENDAR -> TeacherCalendarScreen(viewModel)
        AppFlow.TEACHER_TIMETABLE -> TeacherTimetable(viewModel)
        AppFlow.TEACHER_NOTIFICATIONS -> TeacherNotificationsScreen(viewModel)
        AppFlow.TEACHER_ASSIGNMENT_BOARD -> TeacherAssignmentBoardScreen(viewModel)
        else -> Unit
    }
}

/**
 * The frame of a teacher screen: the top bar (back, title, actions, language, and an overflow with
 * "add parent account" and "log out"), the teacher navigation bar at the bottom, and the content.
 */
@Composable
internal fun TeacherScaffold(
    viewModel: AppViewModel,
    title: String,
    onLanguageChange: (Language) -> Unit,
    onLogout: () -> Unit,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    floatingActionButton: @Composable () -> Unit = {},
    content: @Composable (PaddingValues) -> Unit,
) {
    // Used here only for the overflow labels; the title arrives already translated by the caller.
    val language = viewModel.language
    // Scaffold hands the content lambda PaddingValues that keep content clear of the top and
    // bottom bars. Each screen below applies them with Modifier.padding(padding), and content that
    // skips this would be drawn under the bars.
    Scaffold(
        topBar = {
            AppTopBar(
                title = title,
                language = language,
                onLanguageChange = onLanguageChange,
                onBack = onBack,
                actions = actions,
                overflow = listOf(
                    AppOverflowAction(tr(language, "Add parent account", "新增家長帳戶"), viewModel::addParentAccount),
                    AppOverflowAction(tr(language, "Log out", "登出"), onLogout, destructive = true),
                ),
            )
        },
        bottomBar = { TeacherBottomBar(viewModel) },
        floatingActionButton = floatingActionButton,
        content = content,
    )
}

/** One way to each teacher screen that the teacher's permissions allow. */
@Composable
internal fun TeacherBottomBar(viewModel: AppViewModel) {
    val language = viewModel.language
    val flow = viewModel.flow
    val unread = viewModel.appNotificationsUiState.unreadCount
    // Tonal elevation of 3 dp tints the bar so it stands apart from the content above it.
    Surface(tonalElevation = 3.dp) {
        // Modifier order matters: padding comes after horizontalScroll, so the 4 dp insets belong
        // to the scrolled content and move with the items.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each item is selected when the flow equals its own flow. Selected items are disabled
            // in TeacherNavItem, so tapping the current tab does nothing.
            TeacherNavItem(tr(language, "Records", "紀錄"), Icons.AutoMirrored.Filled.List, flow == AppFlow.TEACHER_RECORDS, remember(viewModel) { BackToTeacherRecords(viewModel) })
            TeacherNavItem(tr(language, "Create", "新增"), Icons.Default.Add, flow == AppFlow.TEACHER_CREATE, remember(viewModel) { OpenTeacherCreateAction(viewModel) })
            // Approvals appears only when the permission check passes. Its click loads approvals
            // with a loading indicator and is a fresh lambda on each composition rather than a
            // remembered object.
            if (viewModel.canCurrentTeacherApproveRecords()) {
                TeacherNavItem(tr(language, "Approvals", "批核"), Icons.Default.Verified, flow == AppFlow.TEACHER_APPROVAL, onClick = { viewModel.loadTeacherApprovals(showLoading = true) })
            }
            // My class is likewise hidden unless the teacher may view it, so the bar can hold from
            // nine to twelve items.
            if (viewModel.canCurrentTeacherViewMyClass()) {
                TeacherNavItem(tr(language, "My class", "我的班"), Icons.Default.Groups, flow == AppFlow.TEACHER_MY_CLASS, remember(viewModel) { OpenTeacherMyClassAction(viewModel) })
            }
            // Summons stays highlighted on both the summons list and the summon-create flow.
            TeacherNavItem(tr(language, "Summons", "通傳"), Icons.Default.Campaign, flow == AppFlow.TEACHER_SUMMONS || flow == AppFlow.TEACHER_SUMMON_CREATE, viewModel::openTeacherSummons)
            // The SOS label is the same in both languages, so it skips tr.
            TeacherNavItem("SOS", Icons.Default.WarningAmber, flow == AppFlow.TEACHER_SOS, viewModel::openTeacherSOS)
            TeacherNavItem(tr(language, "Attendance", "點名"), Icons.Default.HowToReg, flow == AppFlow.TEACHER_ATTENDANCE, viewModel::openTeacherAttendance)
            TeacherNavItem(tr(language, "Timetable", "時間表"), Icons.Default.DateRange, flow == AppFlow.TEACHER_TIMETABLE, viewModel::openTeacherTimetable)
            TeacherNavItem(tr(language, "Calendar", "校曆"), Icons.Default.CalendarMonth, flow == AppFlow.TEACHER_CALENDAR, viewModel::openTeacherCalendar)
            // The unread count becomes the badge. A count of 0 shows no badge (see
            // TeacherNavItem).
            TeacherNavItem(tr(language, "Messages", "訊息"), Icons.Default.Email, flow == AppFlow.TEACHER_NOTIFICATIONS, viewModel::openTeacherNotifications, badge = unread)
            // The assignment board is offered only to teachers allowed to manage it.
            if (viewModel.canCurrentTeacherManageAssignmentBoard()) {
                TeacherNavItem(tr(language, "Board", "功課板"), Icons.Default.Image, flow == AppFlow.TEACHER_ASSIGNMENT_BOARD, viewModel::openTeacherAssignmentBoard)
            }
        }
    }
}

@Composable
private fun TeacherNavItem(label: String, icon: ImageVector, selected: Boolean, onClick: () -> Unit, badge: Int = 0) {
    // Disabling the selected item keeps a tap from reopening the screen already shown.
    TextButton(onClick = onClick, enabled = !selected) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The badge shows only for positive counts and prints the full number, so an unread
            // count of 3 shows "3" and 120 shows "120".
            BadgedBox(badge = { if (badge > 0) Badge { Text(badge.toString()) } }) {
                // The icon has no content description because the label text below already names
                // the item; selection switches both tints to AppAccent.
                Icon(icon, contentDescription = null, tint = if (selected) AppAccent else AppTextSecondary)
            }
            Text(label, style = MaterialTheme.typography.labelSmall, color = if (selected) AppAccent else AppTextSecondary)
        }
    }
}

/** Back on the teacher screens that navigateBack has no branch for goes to the records screen. */
@Composable
internal fun BackToTeacherRecordsHandler(viewModel: AppViewModel) {
    // Remembering the callback keyed on the view model gives BackHandler the same instance across
    // recompositions.
    BackHandler(onBack = remember(viewModel) { BackToTeacherRecordsAction(viewModel) })
}

@Composable
private fun TeacherCalendarScreen(viewModel: AppViewModel) {
    // System back and the top-bar back arrow both lead to backToTeacherRecords on this screen.
    BackToTeacherRecordsHandler(viewModel)
    TeacherScaffold(
        viewModel = viewModel,
        title = tr(viewModel.language, "School calendar", "校曆"),
        onLanguageChange = remember(viewModel) { TeacherCalendarUpdateLanguageRef(viewModel)::invoke },
        onLogout = remember(viewModel) { TeacherCalendarLogoutRef(viewModel)::invoke },
        onBack = remember(viewModel) { BackToTeacherRecordsAction2(viewModel) },
    ) { padding ->
        SchoolCalendarContent(viewModel, Modifier.padding(padding).fillMaxSize())
    }
}

@Composable
private fun TeacherNotificationsScreen(viewModel: AppViewModel) {
    // Same pattern as the calendar screen: system back and the top-bar back both return to the
    // records screen.
    BackToTeacherRecordsHandler(viewModel)
    TeacherScaffold(
        viewModel = viewModel,
        title = tr(viewModel.language, "Messages", "訊息"),
        onLanguageChange = remember(viewModel) { TeacherNotificationsUpdateLanguageRef(viewModel)::invoke },
        onLogout = remember(viewModel) { TeacherNotificationsLogoutRef(viewModel)::invoke },
        onBack = remember(viewModel) { BackToTeacherRecords(viewModel) },
    ) { padding ->
        AppNotificationsContent(viewModel, Modifier.padding(padding).fillMaxSize())
    }
}

@Composable
private fun TeacherAssignmentBoardScreen(viewModel: AppViewModel) {
    // This screen registers no BackToTeacherRecordsHandler, so only its top-bar back arrow calls
    // backToTeacherRecords from here.
    TeacherScaffold(
        viewModel = viewModel,
        title = tr(viewModel.language, "Assignment board", "功課板"),
        onLanguageChange = remember(viewModel) { TeacherAssignmentBoardUpdateLanguageRef(viewModel)::invoke },
        onLogout = remember(viewModel) { TeacherAssignmentBoardLogoutRef(viewModel)::invoke },
        onBack = remember(viewModel) { BackToTeacherRecords(viewModel) },
    ) { padding ->
        AssignmentBoardContent(viewModel, Modifier.padding(padding).fillMaxSize())
    }
}

/** The teacher's timetable (TimetableScreen's own teacher frame) with the teacher's way back and navigation. */
@Composable
private fun TeacherTimetable(viewModel: AppViewModel) {
    // TeacherTimetableScreen draws its own frame, so the teacher bottom bar is passed in as a
    // lambda rather than through TeacherScaffold.
    BackToTeacherRecordsHandler(viewModel)
    TeacherTimetableScreen(
        viewModel = viewModel,
        onBack = remember(viewModel) { BackToTeacherRecords(viewModel) },
        bottomBar = { TeacherBottomBar(viewModel) },
    )
}

/** A row of filter chips over [options] (value to label); picking one calls [onSelect]. */
@Composable
internal fun TeacherChoiceRow(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit, modifier: Modifier = Modifier) {
    // The chips scroll sideways when they overflow the width, with 8 dp between them.
    Row(
        modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A chip is selected when its value equals selected. With options
        // ("all","All"),("mine","Mine") and selected "mine", only Mine is highlighted, and tapping
        // All calls onSelect("all"). The highlight moves only when the caller passes the new value
        // back as selected. A selected value matching no option highlights nothing.
        options.forEach { (value, label) ->
            androidx.compose.material3.FilterChip(
                selected = value == selected,
                onClick = { onSelect(value) },
                label = { Text(label) },
            )
        }
    }
}

/**
 * Two updateLanguage references are equal when owner, receiver, name and signature also match.
 */
private class TeacherCalendarUpdateLanguageRef(
    viewModel: AppViewModel
) : FunctionReferenceImpl(
    1,
    viewModel,
    AppViewModel::class.java,
    "updateLanguage",
    "updateLanguage(Lhk/edu/alrolio/adminplatform/Language;)V",
    0
), (Language) -> Any? {
    /**
     * The receiver is the bound AppViewModel given to the base constructor. invoke returns Unit,
     * which satisfies the declared Any? result of (Language) -> Any?.
     */
    override fun invoke(language: Language) {
        (this.receiver as AppViewModel).updateLanguage(language)
    }
}

/**
 * Receiver cast cannot fail, since the constructor only accepts an AppViewModel.
 */
private class TeacherCalendarLogoutRef(
    viewModel: AppViewModel
) : FunctionReferenceImpl(
    0,
    viewModel,
    AppViewModel::class.java,
    "logout",
    "logout()V",
    0
), () -> Any? {
    /**
     * Runs logout on the bound view model; the arity 0 and "logout()V" signature above describe
     * this no-argument call.
     */
    override fun invoke() {
        (this.receiver as AppViewModel).logout()
    }
}

/**
 * Arity 1 tells reflection this reference takes one Language argument besides the bound receiver.
 */
private class TeacherNotificationsUpdateLanguageRef(
    viewModel: AppViewModel
) : FunctionReferenceImpl(
    1,
    viewModel,
    AppViewModel::class.java,
    "updateLanguage",
    "updateLanguage(Lhk/edu/alrolio/adminplatform/Language;)V",
    0
), (Language) -> Any? {
    /**
     * Forwards the chosen language unchanged to updateLanguage on the bound receiver.
     */
    override fun invoke(language: Language) {
        (this.receiver as AppViewModel).updateLanguage(language)
    }
}

/**
 * Takes no arguments, so no value from the caller ever reaches openAppNotifications.
 */
internal class OpenAppNotificationsRef(
    viewModel: AppViewModel
) : FunctionReferenceImpl(
    0,
    viewModel,
    AppViewModel::class.java,
    "openAppNotifications",
    "openAppNotifications()V",
    0
), () -> Any? {
    /**
     * Internal visibility lets other files in the module hand this out as a callback that opens
     * the notifications screen.
     */
    override fun invoke() {
        (this.receiver as AppViewModel).openAppNotifications()
    }
}

/**
 * Signature must match the method's name and parameters for reference equality and reflection.
 */
internal class MarkAllAppNotificationsReadRef(
    viewModel: AppViewModel
) : FunctionReferenceImpl(
    0,
    viewModel,
    AppViewModel::class.java,
    "markAllAppNotificationsRead",
    "markAllAppNotificationsRead()V",
    0
), () -> Any? {
    /**
     * Marks every app notification read through the bound view model; the call takes no arguments
     * from the caller.
     */
    override fun invoke() {
        (this.receiver as AppViewModel).markAllAppNotificationsRead()
    }
}

/**
 * A renamed logout must update the name and signature strings here.
 */
private class TeacherNotificationsLogoutRef(
    viewModel: AppViewModel
) : FunctionReferenceImpl(
    0,
    viewModel,
    AppViewModel::class.java,
    "logout",
    "logout()V",
    0
), () -> Any? {
    /**
     * Calls logout on the receiver stored by the base class rather than on a field of this class.
     */
    override fun invoke() {
        (this.receiver as AppViewModel).logout()
    }
}

/**
 * Language argument is passed through unchanged; this wrapper keeps no state besides the receiver.
 */
private class TeacherAssignmentBoardUpdateLanguageRef(
    viewModel: AppViewModel
) : FunctionReferenceImpl(
    1,
    viewModel,
    AppViewModel::class.java,
    "updateLanguage",
    "updateLanguage(Lhk/edu/alrolio/adminplatform/Language;)V",
    0
), (Language) -> Any? {
    /**
     * The cast cannot fail because the only receiver ever passed to the base class is the
     * constructor's AppViewModel.
     */
    override fun invoke(language: Language) {
        (this.receiver as AppViewModel).updateLanguage(language)
    }
}

/**
 * Keeps the viewModel reachable while anything still holds this callback.
 */
private class TeacherAssignmentBoardLogoutRef(
    viewModel: AppViewModel
) : FunctionReferenceImpl(
    0,
    viewModel,
    AppViewModel::class.java,
    "logout",
    "logout()V",
    0
), () -> Any? {
    /**
     * Delegates straight to logout with nothing done before or after.
     */
    override fun invoke() {
        (this.receiver as AppViewModel).logout()
    }
}

/**
 * Zero-argument callback that only delegates navigation back to the teacher records.
 */
internal class BackToTeacherRecords(private val viewModel: AppViewModel) : () -> Unit {
  /**
   * The expression body returns whatever backToTeacherRecords returns, which has to be Unit for
   * this to satisfy () -> Unit.
   */
  override fun invoke() = viewModel.backToTeacherRecords()
}

/**
 * Plain () -> Unit forwarder; repeated calls each reach the view model again.
 */
internal class BackToTeacherRecordsAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        // Goes through the same backToTeacherRecords that the top-bar back arrow uses on the
        // teacher screens.
        viewModel.backToTeacherRecords()
    }
}

/**
 * Same forwarding as BackToTeacherRecordsAction; each copy is visible only in its file.
 */
private class BackToTeacherRecordsAction2(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        // Bound once per view model by remember on the calendar screen, so back presses there
        // reuse this object.
        viewModel.backToTeacherRecords()
    }
}

/**
 * Same as Logout130; a separate callback bound to its own view model.
 */
private class Logout145(private val viewModel: AppViewModel) : Function0<Unit> {
  override fun invoke() {
    // Passed as onLogout to the attendance screen, so logging out from there goes through the same
    // view model call as the overflow menu.
    viewModel.logout()
  }
}

/**
 * Same behaviour as UpdateLanguage132 and UpdateLanguage15; all forward to updateLanguage.
 */
private class UpdateLanguage147(private val viewModel: AppViewModel) : Function1<Language, Unit> {
  override fun invoke(language: Language) {
    // Lets the attendance screen switch language on the shared view model, so every teacher label
    // changes with it.
    viewModel.updateLanguage(language)
  }
}

/**
 * Same forwarding as BackToTeacherRecords129; holds no state besides the view model.
 */
private class BackToTeacherRecords149(private val viewModel: AppViewModel) : Function0<Unit> {
  override fun invoke() {
    // Serves as the attendance screen's onBack, the way back to the records list.
    viewModel.backToTeacherRecords()
  }
}

/**
 * Exposes openTeacherCreate as a no-argument callback for the UI.
 */
internal class OpenTeacherCreateAction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    /**
     * Bound to the Create tab in the bottom bar through remember(viewModel).
     */
    override fun invoke() = viewModel.openTeacherCreate()
}

/**
 * Usable wherever a () -> Unit is expected; file-private, holds one view model.
 */
private class OpenTeacherMyClassAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        // Serves as the My class tab's click, which the bar only shows when
        // canCurrentTeacherViewMyClass is true.
        viewModel.openTeacherMyClass()
    }
}

