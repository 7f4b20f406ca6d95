/*
 * Drives the app's push path under Robolectric. The app reaches a signed-in flow, the messaging
 * service receives a token, and the device is registered on the server. Office endpoints then
 * create records, card taps, broadcasts and SOS replies, and their outbox entries are fed back to
 * the service as RemoteMessages. Assertions read Robolectric's shadow NotificationManager and the
 * view model's state. The helpers are getters, so each access builds a fresh service and reads
 * current notifications.
 */
package hk.edu.alrolio.adminplatform

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.messaging.RemoteMessage
import hk.edu.alrolio.adminplatform.push.TTCFirebaseMessagingService
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Jobs 14 and 15: the device registered with the server while push is on, messages from the
 * stand-in's push outbox handed to the service as Play services would, and a tap's intent.
 */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    companion object {
        @BeforeClass @JvmStatic
        fun standIn() = StandInApp.start()
    }

    private val manager get() = StandInApp.app.getSystemService(NotificationManager::class.java)
    private val notifications get() = shadowOf(manager)
    /**
     * Each use builds and creates a new service instance, so onNewToken and onMessageReceived
     * share no in-memory service state between calls.
     */
    private val service get() = Robolectric.buildService(TTCFirebaseMessagingService::class.java).create().get()

    /**
     * Runs before every test so each one starts with POST_NOTIFICATIONS granted; the first-start
     * test denies it again to observe the request.
     */
    @Before
    fun grantNotifications() = shadowOf(StandInApp.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /** The outbox's messages for [token] after id [after], as FCM hands them to the app (data plus notification keys). */
    private fun outbox(token: String, after: Int = 0): List<Pair<Int, RemoteMessage>> =
        StandInApp.office("push?token=$token&after=$after")["messages"].asJsonArray.map { it.asJsonObject }.map { entry ->
            val bundle = Bundle()
            // Every data value is put as a string, since RemoteMessage.data is a map of strings
            // read back from the Bundle.
            entry["data"].asJsonObject.entrySet().forEach { (key, value) -> bundle.putString(key, value.asString) }
            val notification = entry["notification"].asJsonObject
            // The gcm.n.e flag together with the gcm.n title and body keys gives the bundle a
            // notification part, as FCM delivers one.
            bundle.putString("gcm.n.e", "1")
            bundle.putString("gcm.n.title", notification["title"].asString)
            bundle.putString("gcm.n.body", notification["body"].asString)
            // Each message is paired with its outbox id, so a later call can pass that id as after
            // and read only newer messages.
            entry["id"].asInt to RemoteMessage(bundle)
        }

    /** The devices the server holds for [session]: FCM token and whether card taps are pushed. */
    private fun devices(session: String) = StandInApp.office("devices?session=$session")["devices"].asJsonArray
        .map { it.asJsonObject["token"].asString to it.asJsonObject["card_tap_notifications_enabled"].asBoolean }

    /** Once the app shows [flow], Play services hands it [token]; waits until the server has it for [session]. */
    private fun registerDevice(viewModel: AppViewModel, flow: AppFlow, session: String, token: String) {
        // Waiting for the loaded flow first means a session exists when the token arrives, so the
        // app has a session to register the device under.
        StandInApp.waitUntil { viewModel.flow == flow && !viewModel.studentUiState.isLoading }
        service.onNewToken(token)
        // Registration happens off the test thread, so this polls the server's device list until
        // the token appears.
        StandInApp.waitUntil { devices(session).any { it.first == token } }
    }

    @Test
    fun aNewRecordPushBringsTheRecordIntoTheParentsList() {
        StandInApp.storeParent("240205", "leung.hk@mail.example")
        val teacher = StandInApp.googleToken(UserRole.TEACHER, "ctm@school.example")
        StandInApp.launch().use { scenario ->
            val viewModel = StandInApp.viewModel(scenario)
            registerDevice(viewModel, AppFlow.PARENT_STUDENT, StandInApp.sessionStore.parentSessions().single().token, "fcm-parent-240205")
            // The record date is today in the Asia/Hong_Kong zone, not the JVM's default zone.
            val today = LocalDate.now(ZoneId.of("Asia/Hong_Kong")).toString()
            // The record is created through the repository with a teacher token, outside the
            // parent's screens, so only the push can tell the parent's view model about it.
            runBlocking { StandInApp.repository.teacherCreateBulk(teacher, listOf(4), 2, "W", today, "Tie missing at assembly.") }
            val messages = outbox("fcm-parent-240205")
            assertEquals(listOf("new_record"), messages.map { it.second.data["type"] })
            // The record is still absent before the message is handed over, which shows that the
            // later refresh comes from the push.
            assertTrue(viewModel.studentUiState.records.none { it.remark == "Tie missing at assembly." })

            service.onMessageReceived(messages.single().second)
            StandInApp.waitUntil { viewModel.studentUiState.records.any { it.remark == "Tie missing at assembly." } }
            // Exactly one notification is posted, titled from the message's notification part.
            assertEquals(listOf("New conduct record"), notifications.allNotifications.map { shadowOf(it).contentTitle })
        }
    }

    @Test
    fun cardTapAndPushSettingsReachTheServerAndTheNotifications() {
        StandInApp.storeParent("240103", "chan.family@mail.example")
        val session = StandInApp.sessionStore.parentSessions().single().token
        val token = "fcm-parent-240103"
        StandInApp.launch().use { scenario ->
            val viewModel = StandInApp.viewModel(scenario)
            registerDevice(viewModel, AppFlow.PARENT_STUDENT, session, token)
            // A newly registered device starts with card-tap notifications on.
            assertEquals(listOf(token to true), devices(session))
            // The office records an entry tap for the student, and the returned id is matched
            // later in the view model's card-tap feed.
            val tap = StandInApp.office("card-taps", """{"student_number": "240103", "kind": "in"}""")["tap"].asJsonObject["id"].asInt
            val (lastId, cardTap) = outbox(token).single()
            service.onMessageReceived(cardTap)
            // The card-tap message is posted on the attendance channel.
            assertEquals(listOf("ttcapp_attendance"), notifications.allNotifications.map { it.channelId })
            // The same message also makes the view model's card-tap feed pick up the tap.
            StandInApp.waitUntil { viewModel.cardTapFeed?.events.orEmpty().any { it.id == tap } }

            // Card-tap notifications off: the server's device says so, and a card tap that arrives late is not shown.
            viewModel.setCardTapNotificationsEnabled(false)
            StandInApp.waitUntil { !viewModel.pushNotificationSettings.cardTapsUpdating }
            assertEquals(listOf(token to false), devices(session))
            // Clearing every notification first means the empty check below sees only what the
            // replayed delivery posts.
            manager.cancelAll()
            // This replays the earlier card-tap message after the setting has changed.
            service.onMessageReceived(cardTap)
            assertTrue(notifications.allNotifications.isEmpty())

            StandInApp.office("broadcast", """{"title_en": "Typhoon signal", "body_en": "School is closed today.", "audience": "parents"}""")
            // Reading after lastId skips the card-tap message, so single() gets only the
            // broadcast.
            val broadcast = outbox(token, lastId).single().second
            assertEquals("school_broadcast", broadcast.data["type"])
            service.onMessageReceived(broadcast)
            // A school broadcast lands in the in-app notifications list under its title.
            StandInApp.waitUntil { viewModel.appNotificationsUiState.messages.any { it.title == "Typhoon signal" } }

            // Push off: the device is removed on the server.
            viewModel.setPushNotificationsEnabled(false)
            StandInApp.waitUntil { !viewModel.pushNotificationSettings.isUpdating }
            // devices() now returns an empty list for this session.
            assertTrue(devices(session).isEmpty())
        }
    }

    @Test
    fun theFirstStartAsksForNotificationsOnceThenSettingsOpen() {
        // Because the permission is denied, launching requests it; the activity's last request
        // must contain only POST_NOTIFICATIONS.
        shadowOf(StandInApp.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        StandInApp.launch().use { scenario ->
            scenario.onActivity { activity ->
                assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
                // A user-initiated call after the automatic request opens the app's notification
                // settings instead of asking again.
                activity.ensureNotificationPermission(userInitiated = true)
                assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
            }
        }
    }

    @Test
    fun aTapOnAnSOSUpdateOpensThatTicketWarmAndCold() {
        val teacher = StandInApp.googleToken(UserRole.TEACHER, "ctm@school.example")
        StandInApp.sessionStore.saveTeacherToken(teacher)
        // Submits an SOS ticket with the teacher token and keeps its id to match against the
        // ticket that opens.
        val ticket = runBlocking { StandInApp.repository.teacherSubmitSOS(teacher, 1, "", "medical", "A fall on the stairs.", null, null, null) }.sosId!!
        val token = "fcm-teacher-ctm"
        // Uses buildActivity instead of launch so the same controller can receive a new intent and
        // be torn down by hand.
        val warm = Robolectric.buildActivity(MainActivity::class.java).setup()
        val viewModel = ViewModelProvider(warm.get())[AppViewModel::class.java]
        // For a teacher, the access token is also the session key that the devices lookup takes.
        registerDevice(viewModel, AppFlow.TEACHER_RECORDS, teacher, token)
        StandInApp.office("sos/$ticket/reply", """{"body": "The nurse is coming."}""")
        val (lastId, update) = outbox(token).single()
        service.onMessageReceived(update)
        // The saved intent of the notification's PendingIntent is what a tap would deliver.
        val tap: Intent = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent

        // Warm start: the running activity gets the tap as a new intent and must switch to the SOS
        // flow with that ticket open.
        warm.newIntent(Intent(tap))
        StandInApp.waitUntil { viewModel.flow == AppFlow.TEACHER_SOS && viewModel.teacherSOSUiState.activeTicket?.id == ticket }
        // The warm activity goes through pause, stop and destroy before a new activity is built
        // with the tap as its launch intent.
        warm.pause().stop().destroy()

        // Cold start: the tap is the launch intent, so the restored teacher session has to open
        // the ticket straight from it.
        val cold = Robolectric.buildActivity(MainActivity::class.java, Intent(tap)).setup()
        val started = ViewModelProvider(cold.get())[AppViewModel::class.java]
        StandInApp.waitUntil { started.flow == AppFlow.TEACHER_SOS && started.teacherSOSUiState.activeTicket?.id == ticket }

        // A later update to the open ticket refreshes it in place.
        StandInApp.office("sos/$ticket/reply", """{"body": "Parents informed."}""")
        // Reading after lastId skips the first reply's message, and delivering the second reply
        // must update the open ticket's events.
        service.onMessageReceived(outbox(token, lastId).single().second)
        StandInApp.waitUntil { started.teacherSOSUiState.ticketEvents.any { it.body == "Parents informed." } }
        cold.pause().stop().destroy()
    }
}
