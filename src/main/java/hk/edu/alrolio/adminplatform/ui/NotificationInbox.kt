/*
 * Compose UI for the notifications screen: a push-settings row, one row per message, and the
 * screen that lists them. AppNotificationsContent reads the language, message list state and push
 * settings from AppViewModel, and loads the messages once when it first appears. It then lays out
 * the settings row, a header with the unread count, and one AppNotificationRow per message, drawn
 * through TeacherNotificationItem. Taps on a message, or on a link inside it, call back into the
 * view model through MarkAppNotificationReadRef, which calls markAppNotificationRead with an id.
 * Settings changes go to the view model, and when a change needs the system it goes to the hosting
 * MainActivity.
 */
package hk.edu.alrolio.adminplatform.ui

import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.IconButton
import androidx.compose.runtime.LaunchedEffect
import hk.edu.alrolio.adminplatform.AppViewModel
import hk.edu.alrolio.adminplatform.MainActivity
import hk.edu.alrolio.adminplatform.UserRole
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import hk.edu.alrolio.adminplatform.Language
import hk.edu.alrolio.adminplatform.data.model.AppNotificationMessage
import hk.edu.alrolio.adminplatform.push.NotificationContent
import hk.edu.alrolio.adminplatform.push.PushNotificationSettingsState
import hk.edu.alrolio.adminplatform.ui.theme.TealAccent
import hk.edu.alrolio.adminplatform.ui.theme.TextPrimary
import hk.edu.alrolio.adminplatform.ui.theme.TextSecondary
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Stateless settings block: it draws everything from PushNotificationSettingsState and reports
 * user actions only through the callbacks. The caller owns applying a change and producing the
 * next state. The card-tap row appears only when cardTapsEnabled is non-null, and its default of
 * null hides it.
 */
@Composable
fun NotificationPreferencesRow(
    language: Language,
    state: PushNotificationSettingsState,
    onEnabledChanged: (Boolean) -> Unit,
    onOpenSettings: () -> Unit,
    cardTapsEnabled: Boolean? = null,
    onCardTapsChanged: (Boolean) -> Unit = {}
) {
    val en = language == Language.EN
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentWidth(Alignment.CenterHorizontally)
            .widthIn(max = 800.dp)
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(13.dp)
        ) {
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .background(TealAccent.copy(alpha = 0.08f), RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center
            ) {
                // The icon and the main switch both follow canReceive, not enabled. When the user
                // has push on but the system blocks it, both show the off look.
                Icon(
                    if (state.canReceive) Icons.Default.Notifications else Icons.Default.NotificationsOff,
                    contentDescription = null,
                    modifier = Modifier.size(21.dp),
                    tint = TealAccent
                )
            }
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    if (en) "Push notifications" else "推送通知",
                    color = TextPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // The order of cases sets priority: a user-disabled setting wins over a system
                // block. With enabled=false and systemAllowed=false the text says "Off on this
                // device". With enabled=true and systemAllowed=false it says "Blocked in phone
                // settings".
                Text(
                    when {
                        !state.enabled -> if (en) "Off on this device. Your inbox stays available." else "此裝置已關閉推送，仍可在此查看通知。"
                        !state.systemAllowed -> if (en) "Blocked in phone settings. You can enable it again." else "手機系統已關閉通知，可隨時重新啟用。"
                        else -> if (en) "Receive school updates on this device." else "在此裝置接收學校通知及更新。"
                    },
                    color = TextSecondary,
                    fontSize = 12.sp,
                    lineHeight = 17.sp
                )
            }
            // The spinner sits beside the switch while an update is in progress, and the switch
            // below is disabled for that time, so taps can't pile up.
            if (state.isUpdating) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            }
            Switch(
                checked = state.canReceive,
                onCheckedChange = onEnabledChanged,
                modifier = Modifier
                    .testTag("notifications.push.toggle")
                    .semantics {
                        contentDescription = if (en) "Receive push notifications on this device" else "在此裝置接收推送通知"
                    },
                enabled = !state.isUpdating
            )
        }
        // The button shows only when the user wants push but the system blocks it, the one case
        // where phone settings can help. When enabled is false the fix is the switch, so no button
        // appears.
        if (state.enabled && !state.systemAllowed) {
            TextButton(
                onClick = onOpenSettings,
                modifier = Modifier.padding(start = 44.dp).testTag("notifications.push.settings")
            ) {
                Text(if (en) "Open phone settings" else "前往手機設定")
                Spacer(Modifier.width(6.dp))
                Icon(Icons.Default.OpenInNew, contentDescription = null, modifier = Modifier.size(15.dp))
            }
        }
        // The card-tap switch is disabled only by cardTapsUpdating, not by isUpdating or
        // canReceive. Any push-off dependency is stated in the text, not enforced here.
        cardTapsEnabled?.let { enabled ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        if (en) "Card tap notifications" else "拍卡通知",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        if (en) "On this device, for your linked children. School messages are unchanged. Requires push notifications to be on."
                        else "此裝置已綁定子女的拍卡提醒；其他學校通知不受影響。需同時開啟推送通知。",
                        color = TextSecondary,
                        fontSize = 12.sp
                    )
                }
                Switch(
                    checked = enabled,
                    onCheckedChange = onCardTapsChanged,
                    modifier = Modifier.testTag("notifications.cardTaps.toggle"),
                    enabled = !state.cardTapsUpdating
                )
            }
        }
        // Any error from the last settings update is shown as plain secondary text under the
        // controls.
        state.errorMessage?.let {
            Text(it, color = TextSecondary, fontSize = 12.sp)
        }
    }
}

/**
 * Draws one message: a clickable header (unread dot, title, timestamp), then the body with
 * tappable links, then an optional target label and a divider. The title and body use the
 * language-specific field and fall back to the generic field when it is null.
 */
@Composable
fun AppNotificationRow(
    language: Language,
    message: AppNotificationMessage,
    onMarkRead: () -> Unit
) {
    val en = language == Language.EN
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val rawBody = (if (en) message.bodyEn else message.bodyZh) ?: message.body
    // Parsing is remembered per rawBody, so recompositions reuse it, and a language switch that
    // changes the body parses again.
    val parsed = remember(rawBody) { NotificationContent.parse(rawBody) }
    // Walks parsed.links in order, adding the plain text before each link, then the link text,
    // then moving the cursor to the link's end. This expects links sorted by start,
    // non-overlapping and inside text; otherwise substring throws. Example: text "See x.com now"
    // with a link from 4 to 9 gives "See " plain, "x.com" as a link, and " now" plain.
    val body = buildAnnotatedString {
        var cursor = 0
        parsed.links.forEach { link ->
            append(parsed.text.substring(cursor, link.start))
            withLink(
                LinkAnnotation.Url(
                    link.url,
                    TextLinkStyles(SpanStyle(color = TealAccent, textDecoration = TextDecoration.Underline)),
                    LinkInteractionListener {
                        // Opening a link counts as reading the message, so onMarkRead runs before
                        // the open attempt and still runs if the open fails.
                        onMarkRead()
                        // Any exception from openUri, such as no app able to handle the URL, is
                        // caught and shown as a short toast instead of crashing.
                        runCatching { uriHandler.openUri(link.url) }
                            .onFailure {
                                Toast.makeText(
                                    context,
                                    if (en) "Unable to open this link." else "未能開啟此網址。",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                    }
                )
            ) {
                append(parsed.text.substring(link.start, link.end))
            }
            cursor = link.end
        }
        append(parsed.text.substring(cursor))
    }
    // Unread messages get a faint teal background, and read ones get white.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (message.isRead) Color.White else TealAccent.copy(alpha = 0.035f))
            .wrapContentWidth(Alignment.CenterHorizontally)
            .widthIn(max = 800.dp)
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Only the header area is clickable to mark the message read. Taps on plain body text do
        // nothing, while links mark the message read and open the URL.
        Column(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onMarkRead),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (!message.isRead) {
                    Box(Modifier.size(6.dp).background(TealAccent, CircleShape))
                }
                Text(
                    (if (en) message.titleEn else message.titleZh) ?: message.title,
                    color = TextPrimary,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 23.sp
                )
            }
            // The timestamp is cached per createdAt and language. It is parsed as an ISO offset
            // date-time and shown in Hong Kong time, so 01:30 UTC shows as 09:30. An unparsable
            // value gives an empty string, not a crash.
            val timestamp = remember(message.createdAt, language) {
                runCatching {
                    OffsetDateTime.parse(message.createdAt).atZoneSameInstant(ZoneId.of("Asia/Hong_Kong")).format(
                        DateTimeFormatter.ofPattern(
                            if (en) "d MMM yyyy · HH:mm" else "yyyy年M月d日 · HH:mm",
                            if (en) Locale.ENGLISH else Locale.TRADITIONAL_CHINESE
                        )
                    )
                }.getOrDefault("")
            }
            Text(timestamp, color = TextSecondary, fontSize = 12.sp)
        }
        Text(
            body,
            modifier = Modifier.testTag("notification.body.${message.id}"),
            color = TextPrimary.copy(alpha = 0.82f),
            fontSize = 15.sp,
            lineHeight = 23.sp
        )
        // The target label appears only when it has non-blank text, and is cut to two lines.
        if (message.targetLabel.isNotBlank()) {
            Text(message.targetLabel, color = TextSecondary, fontSize = 11.sp, maxLines = 2)
        }
    }
    // The divider sits outside the Column, so it spans the full list width while the content stays
    // capped at 800dp.
    HorizontalDivider(color = TextPrimary.copy(alpha = 0.08f))
}

/**
 * The messages screen of the portal tab and of the teacher: the push settings (with the card-tap
 * switch for a parent only), then the messages, a tap marking one read, and "mark all read".
 * Opening it loads the messages.
 */
@Composable
fun AppNotificationsContent(viewModel: AppViewModel, modifier: Modifier = Modifier) {
    // These reads of view model state let the screen recompose when the view model publishes new
    // values.
    val language = viewModel.language
    val state = viewModel.appNotificationsUiState
    val settings = viewModel.pushNotificationSettings
    val activity = LocalContext.current as? MainActivity
    // The Unit key runs the load once per entry into composition. Recompositions don't reload it;
    // leaving the screen and coming back does.
    LaunchedEffect(Unit) { OpenAppNotificationsRef(viewModel)() }
    // The reference is kept per view model instance, so recompositions don't rebuild it.
    val markRead = remember(viewModel) { MarkAppNotificationReadRef(viewModel) }
    val onMarkRead: (AppNotificationMessage) -> Unit = { message -> TeacherNotificationMarkRead(markRead::invoke, message)() }
    val messages = state.messages
    LazyColumn(modifier.fillMaxSize()) {
        item {
            // When the switch is turned on, the view model is updated first, and then the activity
            // is asked for notification permission as a user-initiated request. Turning it off
            // only updates the view model. If the context isn't a MainActivity, the permission and
            // settings steps are skipped.
            NotificationPreferencesRow(
                language = language,
                state = settings,
                onEnabledChanged = { enabled ->
                    viewModel.setPushNotificationsEnabled(enabled)
                    if (enabled) activity?.ensureNotificationPermission(userInitiated = true)
                },
                onOpenSettings = { activity?.openNotificationSettings() },
                cardTapsEnabled = settings.cardTapsEnabled.takeIf { viewModel.selectedRole == UserRole.PARENT },
                onCardTapsChanged = { viewModel.setCardTapNotificationsEnabled(it) },
            )
            HorizontalDivider(color = TextPrimary.copy(alpha = 0.08f))
        }
        item {
            Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (language == Language.EN) "Messages (${state.unreadCount} unread)" else "訊息（${state.unreadCount} 則未讀）",
                    Modifier.weight(1f),
                    color = TextPrimary,
                    fontWeight = FontWeight.SemiBold,
                )
                // This refresh passes showLoading = false, so a manual reload doesn't bring up the
                // loading item.
                IconButton(onClick = { viewModel.loadAppNotifications(showLoading = false) }, Modifier.semantics { contentDescription = tr(language, "Refresh", "重新整理") }, content = ComposableSingletonsAppRoot.refreshIcon)
                // "Mark all read" is disabled when there are no unread messages.
                TextButton(onClick = MarkAllAppNotificationsReadRef(viewModel)::invoke, enabled = state.unreadCount > 0) {
                    Text(if (language == Language.EN) "Mark all read" else "全部標為已讀")
                }
            }
        }
        // The loading item, the error and the empty-state text are separate list items placed
        // before the messages.
        if (state.isLoading) item(content = ComposableSingletonsAppRoot.notificationsLoadingItem)
        state.errorMessage?.let { message -> item { ErrorText(message, Modifier.padding(horizontal = 18.dp)) } }
        // "No messages." shows only once loading has finished, so an empty list still loading
        // shows the spinner and not a false empty state.
        if (messages.isEmpty() && !state.isLoading) {
            item { Text(if (language == Language.EN) "No messages." else "沒有訊息。", Modifier.padding(18.dp), color = TextSecondary) }
        }
        // The item count, key and content type are all built from the same messages snapshot, so
        // an index passed to the item content always falls within that list.
        items(
            messages.size,
            key = TeacherNotificationsItemKey({ it.id }, messages),
            contentType = TeacherNotificationsItemContentType(TeacherNotificationsNoContentType, messages),
        ) { index -> TeacherNotificationItem(messages, language, onMarkRead)(this, index) }
    }
}


/**
 * Function-reference object bound to one AppViewModel, with arity 1. invoke casts the bound
 * receiver back to AppViewModel and forwards the message id to markAppNotificationRead.
 */
private class MarkAppNotificationReadRef(
    viewModel: AppViewModel
) : FunctionReferenceImpl(
    1,
    viewModel,
    AppViewModel::class.java,
    "markAppNotificationRead",
    "markAppNotificationRead(I)V",
    0
), (Int) -> Any? {
    override fun invoke(messageId: Int) {
        (this.receiver as AppViewModel).markAppNotificationRead(messageId)
    }
}


/**
 * Renders the list item at a given index. It holds the message list, language and mark-read
 * callback given by AppNotificationsContent, and draws the message at that index with
 * AppNotificationRow. The index must fall within items, which holds because the count given to
 * items() is this same list's size.
 */
private class TeacherNotificationItem(
    private val items: List<AppNotificationMessage>,
    private val language: Language,
    private val onMarkRead: (AppNotificationMessage) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        AppNotificationRow(
            language,
            item,
            {
                // The lambda closes over this row's message, so a tap reports exactly the message
                // that was drawn and not one looked up later by index.
                onMarkRead(item)
            }
        )
    }
}
