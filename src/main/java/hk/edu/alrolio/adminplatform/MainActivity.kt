/*
 * Hosts the Compose UI around one AppViewModel, built from the TTCApplication container, and turns
 * incoming intents into navigation requests on that view model. Intents from onCreate and
 * onNewIntent both pass through handleNavigationIntent, which tries the card-tap route first, then
 * an SOS ticket, records and messages, and finally the Google sign-in return link. Each handled
 * route removes its extras so the retained intent does not navigate again. The notification
 * permission flow is gated by the session store's push setting and its "already requested" flag,
 * and the permission result triggers a settings refresh.
 */
package hk.edu.alrolio.adminplatform

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import hk.edu.alrolio.adminplatform.data.model.cardTapToday
import hk.edu.alrolio.adminplatform.push.PushNotificationRouting
import hk.edu.alrolio.adminplatform.ui.AppRoot
import hk.edu.alrolio.adminplatform.ui.theme.TTCAppTheme
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * Created on first access and kept across configuration changes; the factory takes the
     * repository and session store from the application's container.
     */
    private val appViewModel: AppViewModel by viewModels {
        val application = application as TTCApplication
        AppViewModel.Factory(application, application.appContainer.repository, application.appContainer.sessionStore)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            TTCAppTheme {
                AppRoot(appViewModel)
            }
        }
        // This also runs when the activity is recreated, which is why handled extras are stripped
        // from the intent.
        handleNavigationIntent(intent)
        // The first start asks for the notification permission (once; later asks are the user's).
        ensureNotificationPermission()
    }

    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so getIntent() returns it rather than the launch intent.
        setIntent(intent)
        handleNavigationIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, for example from an external browser or the
        // settings screen, so pending flows and push settings are checked again.
        appViewModel.resumeBrowserGoogleSignIn()
        appViewModel.resumeFpsPaymentVerification()
        appViewModel.refreshPushNotificationSettings()
    }

    private fun handleNavigationIntent(intent: android.content.Intent?) {
        val eventType = intent?.getStringExtra("type")
        val extraData = intent?.getStringExtra("data")
        // The card-tap route wins over every other route and returns early; malformed or missing
        // JSON only turns data into null.
        if (PushNotificationRouting.eventType(eventType, extraData) == "card_tap") {
            val data = runCatching { JSONObject(extraData.orEmpty()) }.getOrNull()
            // Plain extras take precedence over the JSON fields; if neither has event_date, the
            // blank string falls through to cardTapToday().
            val studentNumber = intent?.getStringExtra("student_number")
                ?: data?.optString("student_number").orEmpty()
            val eventDate = (intent?.getStringExtra("event_date")
                ?: data?.optString("event_date").orEmpty())
                .ifBlank { cardTapToday() }
            appViewModel.openCardTapFromNotification(studentNumber, eventDate)
            intent?.removeExtra("type")
            intent?.removeExtra("data")
            return
        }

        val wantsRecords = intent?.getBooleanExtra("hk.edu.alrolio.adminplatform.OPEN_RECORDS", false) == true
        val shouldOpenRecords = PushNotificationRouting.shouldOpenRecords(wantsRecords, eventType, extraData)

        val wantsMessages = intent?.getBooleanExtra("hk.edu.alrolio.adminplatform.OPEN_MESSAGES", false) == true
        val shouldOpenMessages = PushNotificationRouting.shouldOpenMessages(wantsMessages, eventType, extraData)

        // An absent ticket extra is passed as 0; a null result means there is no ticket to open.
        val sosTicketId = PushNotificationRouting.sosTicketId(
            intent?.getIntExtra("hk.edu.alrolio.adminplatform.SOS_TICKET_ID", 0) ?: 0,
            eventType,
            extraData
        )
        // At most one of these three routes runs per intent, in the order SOS ticket, records,
        // messages.
        if (sosTicketId != null) {
            appViewModel.openSOSTicketFromNotification(sosTicketId)
            intent?.removeExtra("hk.edu.alrolio.adminplatform.SOS_TICKET_ID")
            intent?.removeExtra("type")
            intent?.removeExtra("data")
        } else if (shouldOpenRecords) {
            appViewModel.openRecordsFromNotification()
            intent?.removeExtra("hk.edu.alrolio.adminplatform.OPEN_RECORDS")
            intent?.removeExtra("type")
            intent?.removeExtra("data")
        } else if (shouldOpenMessages) {
            appViewModel.openMessagesFromNotification()
            intent?.removeExtra("hk.edu.alrolio.adminplatform.OPEN_MESSAGES")
            intent?.removeExtra("type")
            intent?.removeExtra("data")
        }
        // Checked independently of the push routes; the URI is cleared so handling the retained
        // intent again does not match.
        if (intent?.data?.scheme == "ttcapp" && intent.data?.host == "google-auth-complete") {
            appViewModel.resumeBrowserGoogleSignIn()
            intent.data = null
        }
    }

    fun openNotificationSettings() {
        // API 26 and later open the app's notification page; older versions fall back to the app
        // details page.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            android.content.Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        } else {
            android.content.Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:$packageName")
            )
        }
        startActivity(intent)
    }

    /**
     * userInitiated separates the automatic ask at startup from a request made by the user;
     * nothing happens while push is switched off in the app.
     */
    fun ensureNotificationPermission(userInitiated: Boolean = false) {
        val application = application as TTCApplication
        val sessionStore = application.appContainer.sessionStore
        if (!sessionStore.pushNotificationsEnabled()) {
            return
        }
        // Below Android 13 there is no runtime permission, so only a user request with
        // notifications disabled leads to the settings page.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (userInitiated &&
                !NotificationManagerCompat.from(this).areNotificationsEnabled()
            ) {
                openNotificationSettings()
            }
            return
        }
        val permission = Manifest.permission.POST_NOTIFICATIONS
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return
        }
        // Because && binds tighter than ||, this asks if the permission was never requested, or if
        // the user asked and the system reports that a rationale should be shown.
        val canRequest = !sessionStore.notificationPermissionRequested() ||
            userInitiated &&
            ActivityCompat.shouldShowRequestPermissionRationale(this, permission)
        if (canRequest) {
            // Marked before requesting, so the automatic startup path asks at most once.
            sessionStore.markNotificationPermissionRequested()
            ActivityCompat.requestPermissions(this, arrayOf(permission), NOTIFICATION_PERMISSION_REQUEST)
        } else if (userInitiated) {
            openNotificationSettings()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The grant results are not read; settings are refreshed whatever the user chose.
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST) {
            appViewModel.refreshPushNotificationSettings()
        }
    }

    private companion object {
        const val NOTIFICATION_PERMISSION_REQUEST = 1007
    }
}
