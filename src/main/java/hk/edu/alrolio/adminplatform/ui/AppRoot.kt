/*
 * Draws the app in Compose: AppRoot reads the view model's flow and shows one screen for it. The
 * parent login, code entry and Google sign-in screens here, plus the shared top bar, cards, search
 * field and student rows, render view-model state and send every user action back to the view
 * model. Screens reread their UI state objects on each recomposition and keep almost no state of
 * their own; the top bar's menu flag is the exception. Most clicks and text changes go through
 * small forwarding objects kept with remember(viewModel), so recomposition reuses the same
 * instance. Every visible string passes through tr with English and Chinese forms.
 */
package hk.edu.alrolio.adminplatform.ui

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import hk.edu.alrolio.adminplatform.AppFlow
import hk.edu.alrolio.adminplatform.AppViewModel
import hk.edu.alrolio.adminplatform.Language
import hk.edu.alrolio.adminplatform.ParentOtpChannel
import hk.edu.alrolio.adminplatform.UserRole
import hk.edu.alrolio.adminplatform.auth.GoogleIdTokenProvider
import hk.edu.alrolio.adminplatform.classAndNoText
import hk.edu.alrolio.adminplatform.data.model.ConductRecord
import hk.edu.alrolio.adminplatform.data.model.TeacherStudentOption
import hk.edu.alrolio.adminplatform.primaryName
import hk.edu.alrolio.adminplatform.ui.theme.ErrorRed
import hk.edu.alrolio.adminplatform.ui.theme.OceanBlueLight
import hk.edu.alrolio.adminplatform.ui.theme.SurfaceGlass
import hk.edu.alrolio.adminplatform.ui.theme.TealAccent
import hk.edu.alrolio.adminplatform.ui.theme.TextPrimary
import hk.edu.alrolio.adminplatform.ui.theme.TextSecondary
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlinx.coroutines.launch

/** The text for the current language: every screen shows its words in English or Chinese. */
internal fun tr(language: Language, en: String, zh: String): String = if (language == Language.EN) en else zh

/**
 * Role-named aliases of theme colors: screens use these names, so pointing one at another theme
 * color recolors every use at once.
 */
internal val AppAccent: Color = TealAccent
internal val AppTextPrimary: Color = TextPrimary
internal val AppTextSecondary: Color = TextSecondary
internal val AppSurfaceSecondary: Color = OceanBlueLight

/**
 * The top bar of every screen: back (when given), the title, the screen's own actions, the language
 * switch and an overflow menu of [overflow] actions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppTopBar(
    title: String,
    language: Language,
    onLanguageChange: (Language) -> Unit,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    overflow: List<AppOverflowAction> = emptyList(),
    showLanguageToggle: Boolean = true,
) {
    // Whether the overflow menu is open, held by this bar alone; it starts closed and resets when
    // the bar leaves composition.
    var menuOpen by remember { mutableStateOf(false) }
    TopAppBar(
        title = { Text(title) },
        navigationIcon = {
            if (onBack != null) {
                // onBack is smart-cast to non-null inside the check, so it goes straight in as the
                // click handler.
                IconButton(onClick = onBack) {
                    // The tooltip label and the spoken description use the same translated word,
                    // so sight and screen readers get the same name.
                    IconToolTip(tr(language, "Back", "返回"), Icons.AutoMirrored.Filled.ArrowBack, tr(language, "Back", "返回"))
                }
            }
        },
        actions = {
            actions()
            if (showLanguageToggle) {
                // Flips between the two languages only: EN becomes ZH, and any other value becomes
                // EN.
                TextButton(onClick = { onLanguageChange(if (language == Language.EN) Language.ZH else Language.EN) }) {
                    // The button names the language it switches to, written in that language, so
                    // it stays findable whichever language is showing.
                    Text(if (language == Language.EN) "中文" else "English")
                }
            }
            if (overflow.isNotEmpty()) {
                // The Box gives the DropdownMenu the button's position to anchor under.
                Box {
                    IconButton(onClick = { menuOpen = true }) {
                        IconToolTip(tr(language, "More", "更多"), Icons.Default.MoreVert, tr(language, "More", "更多"))
                    }
                    // A tap outside or back dismisses through onDismissRequest, which only clears
                    // the flag.
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        // Items keep the list order. Each click closes the menu before running the
                        // action, so an action that changes screen doesn't leave the menu open.
                        // Destructive actions show their label in ErrorRed.
                        overflow.forEach { action ->
                            DropdownMenuItem(
                                text = { Text(action.label, color = if (action.destructive) ErrorRed else AppTextPrimary) },
                                onClick = {
                                    menuOpen = false
                                    action.onClick()
                                },
                            )
                        }
                    }
                }
            }
        },
    )
}

/** An icon that names itself in a tooltip on long press. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IconToolTip(label: String, icon: ImageVector, contentDescription: String) {
    // Each icon gets its own tooltip state, kept across recompositions.
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = { PlainTooltip { Text(label) } },
        state = rememberTooltipState(),
    ) {
        // contentDescription is separate from label so a caller can give screen readers other
        // wording than the tooltip; every caller in this file passes the same text for both.
        Icon(icon, contentDescription = contentDescription)
    }
}

/** The white card that lists and forms put their rows in. */
@Composable
fun CardPanel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // fillMaxWidth is added after the caller's modifier, so every panel spans the width even when
    // the caller sets no size.
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = SurfaceGlass),
    ) {
        // The content lambda runs inside this Column, so children stack vertically within 16dp of
        // padding.
        Column(Modifier.padding(16.dp), content = content)
    }
}

/** A one-line search box: its search button and the keyboard's search key both call [onSearch]. */
@Composable
fun SearchField(language: Language, value: String, onValueChange: (String) -> Unit, label: String, onSearch: () -> Unit) {
    // singleLine makes the keyboard offer the Search action instead of a newline, and
    // KeyboardActions routes that key to onSearch.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        label = { Text(label) },
        trailingIcon = {
            IconButton(onClick = onSearch) { IconToolTip(tr(language, "Search", "搜尋"), Icons.Default.Search, tr(language, "Search", "搜尋")) }
        },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onSearch() }),
    )
}

/**
 * Red body text for a message; each caller decides when to show it, here only when an error
 * message is non-null.
 */
@Composable
fun ErrorText(message: String, modifier: Modifier = Modifier) {
    Text(message, modifier = modifier, color = ErrorRed, style = MaterialTheme.typography.bodyMedium)
}

/**
 * The default fills the screen. A caller passing its own modifier replaces that default, so the
 * caller must size the box itself to centre the spinner where it wants.
 */
@Composable
fun FullScreenLoading(modifier: Modifier = Modifier.fillMaxSize()) {
    Box(modifier, contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = AppAccent)
    }
}

/**
 * One student to pick: name, class and number; a tick once [selected]. A tap calls [onClick] while
 * [enabled]; the person icon, shown with [showPreview], calls [onPreview] to see the photo.
 */
@Composable
fun StudentOptionRow(
    language: Language,
    student: TeacherStudentOption,
    selected: Boolean,
    enabled: Boolean = true,
    showPreview: Boolean = true,
    onClick: () -> Unit,
    onPreview: () -> Unit,
) {
    // clickable comes before padding, so the tap area includes the row's vertical padding. With
    // enabled false, taps on the row do nothing.
    Row(
        Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The photo button handles its own tap and stays enabled when the row is disabled, so a
        // preview still opens for a student who can't be picked.
        if (showPreview) {
            IconButton(onClick = onPreview) {
                IconToolTip(tr(language, "Photo", "相片"), Icons.Default.Person, tr(language, "Photo", "相片"))
            }
        }
        // weight(1f) gives the name column all spare width, pushing the tick to the row's end.
        Column(Modifier.weight(1f)) {
            Text(student.primaryName(language), color = AppTextPrimary)
            Text(student.classAndNoText(), color = AppTextSecondary, style = MaterialTheme.typography.bodySmall)
        }
        // The tick is drawn only when selected; unselected rows leave no empty space for it.
        if (selected) Icon(Icons.Default.CheckCircle, contentDescription = tr(language, "Selected", "已選"), tint = AppAccent)
    }
}

/** One conduct record as parents, students and teachers see it. */
@Composable
fun ConductRecordCard(language: Language, record: ConductRecord) {
    // The heading is the title, or the category when the title is null or blank; with both
    // missing, the line is empty.
    CardPanel {
        Text(record.title.orEmpty().ifBlank { record.category.orEmpty() }, color = AppTextPrimary, style = MaterialTheme.typography.titleSmall)
        // Takes the first present of incidentDate, date, or the first ten characters of createdAt;
        // take(10) returns shorter text whole.
        val date = record.incidentDate ?: record.date ?: record.createdAt?.take(10)
        // Null and blank parts are dropped before joining, so a single part shows without a
        // separator, and no parts leaves an empty line.
        Text(
            listOfNotNull(date, record.consequence?.takeIf { it.isNotBlank() }).joinToString(" · "),
            color = AppTextSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
        // Shown only for a non-blank teacher name.
        record.recordedTeacherName?.takeIf { it.isNotBlank() }?.let {
            Text(tr(language, "Recorded by $it", "記錄老師：$it"), color = AppTextSecondary, style = MaterialTheme.typography.bodySmall)
        }
        // A blank remark is skipped like a missing one.
        record.remark?.takeIf { it.isNotBlank() }?.let { Text(it, color = AppTextPrimary) }
    }
}

/**
 * The whole app: one screen per [AppFlow]. System back goes through the view model except on the
 * home screens, where it leaves the app; a notification tap that waits for its screen is applied
 * each time the flow changes.
 */
@Composable
fun AppRoot(viewModel: AppViewModel) {
    // The flow is read once per composition; the back handler and the screen choice below both use
    // this value.
    val flow = viewModel.flow
    // A new home-level flow must be listed here too; otherwise system back on it calls
    // navigateBack instead of leaving the app.
    BackHandler(enabled = flow !in setOf(AppFlow.LOADING, AppFlow.ROLE_SELECTION, AppFlow.PARENT_STUDENT, AppFlow.TEACHER_RECORDS)) {
        viewModel.navigateBack()
    }
    // Keyed on flow, so the effect also runs on first composition. A change of flow cancels any
    // run still in progress before the next one starts.
    LaunchedEffect(flow) { viewModel.consumePendingNotificationNavigation() }
    // The Surface paints the theme background behind every screen.
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Every AppFlow value is mapped here, so a new value needs a branch.
        when (flow) {
            AppFlow.LOADING -> LoadingScreen(viewModel)
            AppFlow.ROLE_SELECTION -> RoleSelectionScreen(viewModel)
            AppFlow.PARENT_LOGIN -> ParentLoginScreen(viewModel)
            AppFlow.PARENT_OTP -> ParentOtpScreen(viewModel)
            AppFlow.PARENT_STUDENT -> StudentPortalScreen(viewModel)
            AppFlow.STUDENT_LOGIN -> GoogleLoginScreen(viewModel, UserRole.STUDENT)
            AppFlow.TEACHER_LOGIN -> GoogleLoginScreen(viewModel, UserRole.TEACHER)
            // All teacher flows share one branch; TeacherRoot is given only the view model, not
            // the flow.
            AppFlow.TEACHER_RECORDS,
            AppFlow.TEACHER_MY_CLASS,
            AppFlow.TEACHER_STUDENT_PROFILE,
            AppFlow.TEACHER_CREATE,
            AppFlow.TEACHER_APPROVAL,
            AppFlow.TEACHER_SUMMONS,
            AppFlow.TEACHER_SUMMON_CREATE,
            AppFlow.TEACHER_SOS,
            AppFlow.TEACHER_ATTENDANCE,
            AppFlow.TEACHER_CALENDAR,
            AppFlow.TEACHER_TIMETABLE,
            AppFlow.TEACHER_NOTIFICATIONS,
            AppFlow.TEACHER_ASSIGNMENT_BOARD -> TeacherRoot(viewModel)
        }
    }
}

/** A form screen: the top bar over a scrolling column. */
@Composable
private fun FormScreen(
    title: String,
    language: Language,
    onLanguageChange: (Language) -> Unit,
    onBack: (() -> Unit)? = null,
    overflow: List<AppOverflowAction> = emptyList(),
    content: @Composable ColumnScope.() -> Unit,
) {
    // The scaffold padding comes before verticalScroll, so the column starts below the top bar.
    // The 24dp padding after it lies inside the scrolled content and scrolls with it.
    Scaffold(topBar = { AppTopBar(title, language, onLanguageChange, onBack = onBack, overflow = overflow) }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            content = content,
        )
    }
}

/**
 * A spinner over the whole screen, with a shortcut button pinned to the bottom when the view model
 * holds a teacher session.
 */
@Composable
private fun LoadingScreen(viewModel: AppViewModel) {
    Box(Modifier.fillMaxSize()) {
        FullScreenLoading()
        // A stored teacher session may start a new record while the rest is still loading.
        if (viewModel.hasTeacherSession()) {
            // remember(viewModel) keeps one action object, so recomposition gives the button the
            // same click handler.
            TextButton(
                onClick = remember(viewModel) { OpenTeacherCreateFromLoading(viewModel) },
                modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(24.dp),
            ) { Text(tr(viewModel.language, "New record", "新增紀錄")) }
        }
    }
}

/**
 * The first screen: one card per role, and an overflow menu with the log-out-of-all-accounts
 * action marked destructive.
 */
@Composable
private fun RoleSelectionScreen(viewModel: AppViewModel) {
    val language = viewModel.language
    // The title is the same app name in both languages.
    FormScreen(
        title = "TTCApp",
        language = language,
        onLanguageChange = remember(viewModel) { UpdateLanguage(viewModel) },
        overflow = listOf(AppOverflowAction(tr(language, "Log out of all accounts", "登出所有帳戶"), LogoutAction(viewModel), destructive = true)),
    ) {
        Text(tr(language, "Who are you?", "請選擇身份"), style = MaterialTheme.typography.headlineSmall, color = AppTextPrimary)
        // The parent card uses a plain lambda while the other two use remembered forwarding
        // objects; each calls its view-model method once per tap.
        RoleButton(tr(language, "Parent", "家長"), tr(language, "Student number and one-time code", "學生編號及一次性驗證碼")) {
            viewModel.chooseParentRole()
        }
        RoleButton(tr(language, "Student", "學生"), tr(language, "School Google account", "學校 Google 帳戶"), remember(viewModel) { ChooseStudentRoleAction(viewModel) })
        RoleButton(tr(language, "Teacher", "老師"), tr(language, "School Google account", "學校 Google 帳戶"), remember(viewModel) { ChooseTeacherRoleAction(viewModel) })
    }
}

/**
 * The whole card is the tap target.
 */
@Composable
private fun RoleButton(label: String, detail: String, onClick: () -> Unit) {
    CardPanel(Modifier.clickable(onClick = onClick)) {
        Text(label, style = MaterialTheme.typography.titleMedium, color = AppTextPrimary)
        Text(detail, style = MaterialTheme.typography.bodySmall, color = AppTextSecondary)
    }
}

/**
 * The parent login form: student number, a channel choice, then a phone or email field for that
 * channel. Send code calls submitParentLogin.
 */
@Composable
private fun ParentLoginScreen(viewModel: AppViewModel) {
    val language = viewModel.language
    // One snapshot of the login state per composition; every field and button below reads from it.
    val state = viewModel.loginUiState
    FormScreen(
        title = tr(language, "Parent login", "家長登入"),
        language = language,
        onLanguageChange = remember(viewModel) { UpdateLanguageAction(viewModel) },
        onBack = remember(viewModel) { GoBackToRoleSelectionAction(viewModel) },
    ) {
        // KeyboardType.Number only picks the keyboard layout and does not filter input, so pasted
        // text can still hold other characters.
        OutlinedTextField(
            value = state.studentNumber,
            onValueChange = remember(viewModel) { OnParentStudentNumberChangedAction(viewModel) },
            label = { Text(tr(language, "Student number", "學生編號")) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth(),
        )
        // Remembered once so both chips share one handler; each chip passes its own channel.
        val onChannel = remember(viewModel) { OnParentOtpChannelChanged(viewModel) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The chip matching state.otpChannel shows as selected.
            FilterChip(
                selected = state.otpChannel == ParentOtpChannel.WHATSAPP,
                onClick = { onChannel(ParentOtpChannel.WHATSAPP) },
                label = { Text("WhatsApp") },
            )
            FilterChip(
                selected = state.otpChannel == ParentOtpChannel.EMAIL,
                onClick = { onChannel(ParentOtpChannel.EMAIL) },
                label = { Text(tr(language, "Email", "電郵")) },
            )
        }
        // Only the field for the chosen channel is composed; each field reads and writes its own
        // state value, phone or email.
        when (state.otpChannel) {
            ParentOtpChannel.WHATSAPP -> OutlinedTextField(
                value = state.phone,
                onValueChange = remember(viewModel) { OnParentPhoneChanged(viewModel) },
                label = { Text(tr(language, "Parent's phone number", "家長電話號碼")) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                modifier = Modifier.fillMaxWidth(),
            )
            ParentOtpChannel.EMAIL -> OutlinedTextField(
                value = state.email,
                onValueChange = remember(viewModel) { OnParentEmailChanged(viewModel) },
                label = { Text(tr(language, "Parent's email", "家長電郵")) },
                placeholder = ComposableSingletonsAppRoot.parentEmailPlaceholder,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The error sits above the button and shows only while errorMessage is non-null.
        state.errorMessage?.let { ErrorText(it) }
        // canSubmit comes from the view model's state; this screen adds no check of its own.
        Button(
            onClick = remember(viewModel) { SubmitParentLogin(viewModel) },
            enabled = state.canSubmit,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(tr(language, "Send code", "發送驗證碼")) }
        // The bar shows under the button while isLoading is true.
        if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}

/**
 * Code entry after a parent login: the code field, Verify, and Resend with its cooldown count.
 */
@Composable
private fun ParentOtpScreen(viewModel: AppViewModel) {
    val language = viewModel.language
    val state = viewModel.otpUiState
    FormScreen(
        title = tr(language, "Enter code", "輸入驗證碼"),
        language = language,
        onLanguageChange = remember(viewModel) { UpdateLanguage15(viewModel) },
        onBack = remember(viewModel) { GoToParentLogin(viewModel) },
    ) {
        // recipientLabel is used when it isn't blank, otherwise the masked phone; if both are
        // blank, the sentence names no recipient.
        val recipient = state.recipientLabel.ifBlank { state.maskedPhone }
        Text(tr(language, "A 6-digit code was sent to $recipient.", "6 位數驗證碼已發送至 $recipient。"), color = AppTextSecondary)
        // The reference object is built anew on each recomposition, unlike the remembered handlers
        // elsewhere, and its invoke becomes the callback.
        OutlinedTextField(
            value = state.otp,
            onValueChange = OnOtpChangedRef(viewModel)::invoke,
            label = { Text(tr(language, "One-time code", "一次性驗證碼")) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            modifier = Modifier.fillMaxWidth(),
        )
        state.errorMessage?.let { ErrorText(it) }
        // Verify and Resend each follow their own state flag, canVerify and canResend; the buttons
        // add no check of their own.
        Button(onClick = VerifyOtpRef(viewModel)::invoke, enabled = state.canVerify, modifier = Modifier.fillMaxWidth()) {
            Text(tr(language, "Verify", "驗證"))
        }
        OutlinedButton(onClick = ResendOtpRef(viewModel)::invoke, enabled = state.canResend, modifier = Modifier.fillMaxWidth()) {
            Text(
                if (state.resendCooldownSeconds > 0) {
                    tr(language, "Resend code (${state.resendCooldownSeconds}s)", "重新發送（${state.resendCooldownSeconds} 秒）")
                } else {
                    tr(language, "Resend code", "重新發送驗證碼")
                },
            )
        }
        if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}

/**
 * Student and teacher sign-in: Google on the device, or in the browser. While a browser attempt is
 * open the activity polls for it on resume and on the ttcapp://google-auth-complete link.
 */
@Composable
private fun GoogleLoginScreen(viewModel: AppViewModel, role: UserRole) {
    // Both roles share this screen; each value below comes from the teacher or the student login
    // state, chosen by role.
    val language = viewModel.language
    val teacher = role == UserRole.TEACHER
    val isLoading = if (teacher) viewModel.teacherLoginUiState.isLoading else viewModel.studentLoginUiState.isLoading
    val browserActive = if (teacher) viewModel.teacherLoginUiState.isBrowserAuthActive else viewModel.studentLoginUiState.isBrowserAuthActive
    val error = if (teacher) viewModel.teacherLoginUiState.errorMessage else viewModel.studentLoginUiState.errorMessage
    val helper = if (teacher) viewModel.teacherLoginUiState.helperMessage else viewModel.studentLoginUiState.helperMessage
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    // Coroutines from this scope are cancelled when the screen leaves composition, so a sign-in
    // launched here is cancelled if the screen goes away first.
    val scope = rememberCoroutineScope()
    // teacher is also a remember key for the language handler, so the handler is rebuilt if the
    // same view model is shown for the other role.
    FormScreen(
        title = if (teacher) tr(language, "Teacher sign-in", "老師登入") else tr(language, "Student sign-in", "學生登入"),
        language = language,
        onLanguageChange = remember(viewModel, teacher) { if (teacher) UpdateLanguageAction3(viewModel) else UpdateLanguageAction2(viewModel) },
        onBack = remember(viewModel) { GoBackToRoleSelectionAction(viewModel) },
    ) {
        Text(tr(language, "Sign in with your school Google account.", "請使用學校 Google 帳戶登入。"), color = AppTextSecondary)
        // Google on the device: each tap builds a new token provider for the current activity and
        // runs the role's sign-in action in a coroutine.
        Button(
            onClick = {
                scope.launch {
                    // The composition's context must be an Activity, because the provider and the
                    // action both take one.
                    val activity = context as Activity
                    if (teacher) {
                        TeacherGoogleSignInAction(GoogleIdTokenProvider(activity), activity, viewModel)()
                    } else {
                        StudentGoogleSignInAction(GoogleIdTokenProvider(activity), activity, viewModel)()
                    }
                }
            },
            enabled = !isLoading,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(tr(language, "Sign in with Google", "使用 Google 登入")) }
        // Browser sign-in: the view model returns the URL to open, or null, in which case nothing
        // is opened.
        OutlinedButton(
            onClick = {
                scope.launch {
                    // runCatching drops any exception from openUri, so a device that can't open
                    // the link doesn't crash the screen.
                    viewModel.startBrowserGoogleSignIn(role)?.let { url -> runCatching { uriHandler.openUri(url) } }
                }
            },
            enabled = !isLoading,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(tr(language, "Continue in browser", "在瀏覽器繼續")) }
        // The helper message sits above the error; each shows only when set.
        helper?.let { Text(it, color = AppTextSecondary) }
        error?.let { ErrorText(it) }
        if (isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Cancel shows only while a browser attempt is open, and it cancels that role's attempt.
        if (browserActive) {
            TextButton(onClick = { viewModel.cancelBrowserGoogleSignIn(role) }) { Text(tr(language, "Cancel browser sign-in", "取消瀏覽器登入")) }
        }
    }
}

/**
 * Same view-model call as UpdateLanguageSecondary; the two wrappers behave alike.
 * Forwards the chosen language to the view model; holds no state itself.
 */
private class UpdateLanguage(private val viewModel: AppViewModel) : (Language) -> Unit {
  /**
   * The language handler of RoleSelectionScreen.
   */
  override fun invoke(selected: Language) = viewModel.updateLanguage(selected)
}

/**
 * Same forwarding as UpdateLanguageAction; each copy is visible only in its file.
 */
private class UpdateLanguageAction2(private val viewModel: AppViewModel) : (Language) -> Unit {
    /**
     * The language handler of the student sign-in screen.
     */
    override fun invoke(value: Language) {
        viewModel.updateLanguage(value)
    }
}

/**
 * Forwards the Language value untouched; no checks on it happen here.
 */
private class UpdateLanguageAction3(private val viewModel: AppViewModel) : (Language) -> Unit {
    /**
     * The language handler of the teacher sign-in screen.
     */
    override fun invoke(value: Language) {
        viewModel.updateLanguage(value)
    }
}

/**
 * Forwards every string as-is, so empty or partial values reach onOtpChanged unfiltered.
 */
// Typed () -> Any? / (String) -> Any?: the raw Function supertype of FunctionReferenceImpl admits
// no other return type. Callers take the reference's invoke, which returns Unit.
private class OnOtpChangedRef(
    viewModel: AppViewModel
) : FunctionReferenceImpl(
    1,
    viewModel,
    AppViewModel::class.java,
    "onOtpChanged",
    "onOtpChanged(Ljava/lang/String;)V",
    0
), (String) -> Any? {
    /**
     * receiver is the viewModel passed to the constructor, so the cast matches. The arity 1 and
     * the descriptor above stand for one String argument and a void result.
     */
    override fun invoke(value: String) {
        (this.receiver as AppViewModel).onOtpChanged(value)
    }
}

/**
 * Passes no argument; verifyOtp gets nothing from this call but the receiver.
 */
private class VerifyOtpRef(
    viewModel: AppViewModel
) : FunctionReferenceImpl(
    0,
    viewModel,
    AppViewModel::class.java,
    "verifyOtp",
    "verifyOtp()V",
    0
), () -> Any? {
    /**
     * Arity 0 with a bound receiver: the view model is the only input.
     */
    override fun invoke() {
        (this.receiver as AppViewModel).verifyOtp()
    }
}

/**
 * Each invocation calls resendOtp once; no cooldown or repeat guard exists here.
 */
private class ResendOtpRef(
    viewModel: AppViewModel
) : FunctionReferenceImpl(
    0,
    viewModel,
    AppViewModel::class.java,
    "resendOtp",
    "resendOtp()V",
    0
), () -> Any? {
    /**
     * A tap on Resend reaches this only while state.canResend enables the button.
     */
    override fun invoke() {
        (this.receiver as AppViewModel).resendOtp()
    }
}

/**
 * Takes no arguments; every call forwards to goToParentLogin.
 */
private class GoToParentLogin(private val viewModel: AppViewModel) : Function0<Unit> {
  /**
   * The back handler of the code entry screen.
   */
  override fun invoke() {
    viewModel.goToParentLogin()
  }
}

/**
 * Raw email text is forwarded per change, without format checks here.
 */
private class OnParentEmailChanged(private val viewModel: AppViewModel) : (String) -> Unit {
  /**
   * Used by the email field of the parent login form.
   */
  override fun invoke(value: String) = viewModel.onParentEmailChanged(value)
}

/**
 * Forwards the chosen channel unchanged; no filtering or validation happens here.
 */
private class OnParentOtpChannelChanged(private val viewModel: AppViewModel) :
    (ParentOtpChannel) -> Unit {
  /**
   * Both channel chips call this through one remembered instance.
   */
  override fun invoke(channel: ParentOtpChannel) = viewModel.onParentOtpChannelChanged(channel)
}

/**
 * Phone text is forwarded on each change, without normalising digits here.
 */
private class OnParentPhoneChanged(private val viewModel: AppViewModel) : (String) -> Unit {
  /**
   * Used by the phone field shown for the WhatsApp channel.
   */
  override fun invoke(value: String) = viewModel.onParentPhoneChanged(value)
}

/**
 * Passes each edited value through unchanged; no trimming or digit check here.
 */
private class OnParentStudentNumberChangedAction(private val viewModel: AppViewModel) : (String) -> Unit {
    /**
     * The handler of the student number field on the parent login form.
     */
    override fun invoke(value: String) {
        viewModel.onParentStudentNumberChanged(value)
    }
}

/**
 * Visible only in this file; the view-model call runs on each invocation.
 */
private class OpenTeacherCreateFromLoading(private val viewModel: AppViewModel) : () -> Unit {
  /**
   * The click handler of the loading screen's New record button.
   */
  override fun invoke() = viewModel.openTeacherCreateFromLoading()
}

/**
 * Takes no arguments, so login input must already sit in the view model.
 */
private class SubmitParentLogin(private val viewModel: AppViewModel) : Function0<Unit> {
  /**
   * The Send code button's handler; it runs only while canSubmit enables the button.
   */
  override fun invoke() {
    viewModel.submitParentLogin()
  }
}

/**
 * Forwards the selected Language directly; it behaves the same as UpdateLanguage132.
 */
private class UpdateLanguage15(private val viewModel: AppViewModel) : Function1<Language, Unit> {
  /**
   * The language handler of the code entry screen.
   */
  override fun invoke(language: Language) {
    viewModel.updateLanguage(language)
  }
}
