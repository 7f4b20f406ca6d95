package hk.edu.alrolio.adminplatform.ui

import android.app.DatePickerDialog
import android.content.DialogInterface
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.google.gson.Gson
import com.google.gson.JsonObject
import hk.edu.alrolio.adminplatform.MainActivity
import hk.edu.alrolio.adminplatform.StandInApp
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * Job 17: teacher attendance from MainActivity against the stand-in portal: the teacher, signed in,
 * opens attendance from the navigation and works on the latest ECA meeting, then on a past school
 * day's AM session (school mode), as the server records it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class TeacherAttendanceTest {
    companion object {
        @BeforeClass @JvmStatic
        fun standIn() = StandInApp.start()
    }

    // The screen's own coroutines come back from the network on the main thread, as in the app: by
    // default the rule resumes them on the network's thread, where their frames race the main thread's.
    @OptIn(ExperimentalTestApi::class)
    private val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(SignedInTeacher()).around(compose)

    private fun node(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // Re-queries until at least one node matches, then returns the first match. If nothing
        // matches within ten seconds, the test fails.
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodes(matcher)[0]
    }

    private fun click(text: String) = node(hasText(text)).performClick()

    /** The last school day before today: both of its sessions are past their deadlines. */
    private fun pastSchoolDay(): LocalDate =
        generateSequence(LocalDate.now(ZoneId.of("Asia/Hong_Kong")).minusDays(1)) { it.minusDays(1) }
            .first { api("summary/?date=$it").get("enabled").asBoolean }

    /** The date and mode switches are ignored while the first summary is still loading. */
    private fun summaryShown() =
        node(SemanticsMatcher("a unit card") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("teacher.attendance.unit.") == true })

    private fun chooseDate(date: LocalDate) {
        // The date button is ignored until the first summary loads, so this waits for a unit card
        // first.
        summaryShown()
        node(hasText("Date", substring = true)).performClick()
        // The picker is a platform dialog, so it is driven on the UI thread through Robolectric's
        // latest shown dialog.
        compose.runOnUiThread {
            (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
                // DatePicker months count from zero, so a monthValue of 3 is passed as 2.
                updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
                getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
        }
        // Picks the AM session, which the roster queries below use.
        click("AM")
    }

    /**
     * Moves one step along the cycle P, X, L and back to P. Any other status, such as E, maps to
     * P. Applied twice from X, it gives P.
     */
    private fun schoolCycle(status: String) = when (status) { "P" -> "X"; "X" -> "L"; else -> "P" }

    /** Opens a class or activity card once the summary is in, scrolling the grid to it. */
    private fun openUnit(code: String) {
        // The grid may still show the other mode's cards for a moment: wait until it holds this one.
        compose.waitUntil(10_000) {
            // performScrollToNode throws while no child has the tag. runCatching turns that throw
            // into another try of waitUntil.
            runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasTestTag("teacher.attendance.unit.$code")) }.isSuccess
        }
        node(hasTestTag("teacher.attendance.unit.$code")).performClick()
    }

    /** The portal's answer, read (or, with a body, written) as the teacher, as another device would. */
    private fun api(path: String, body: Map<String, Any?>? = null): JsonObject {
        val connection = URL(StandInApp.server.baseUrl + "card-reader/attendance/app/api/" + path).openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer ${StandInApp.sessionStore.teacherToken()}")
        // Setting doOutput makes HttpURLConnection send a POST with the JSON body. Without a body,
        // the request is a GET.
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(Gson().toJson(body).toByteArray()) }
        }
        // Reading the input stream throws on an error status, so a refused write fails the test.
        return Gson().fromJson(connection.inputStream.reader().readText(), JsonObject::class.java)
    }

    private fun student(roster: JsonObject, name: String): JsonObject =
        roster.getAsJsonArray("students").map { it.asJsonObject }.first { it.get("english_name").asString == name }

    private fun statuses(roster: JsonObject): List<String> =
        roster.getAsJsonArray("students").map { it.asJsonObject.get("status").asString }

    @Test
    fun ecaAndSchoolRostersMarkOneInBulkAndReview() {
        compose.startInEnglish()
        compose.navigateTo("Attendance")
        summaryShown()
        click("ECA")
        openUnit("A01")
        click("CHAN Siu Wai")
        // The ECA roster for today, AM session, group A01. It is re-read from the server after
        // each change.
        val ecaRoster = "eca/roster/?date=${LocalDate.now(ZoneId.of("Asia/Hong_Kong"))}&session=AM&class=A01"
        // An unmarked ECA student becomes attended on the first tap.
        compose.waitUntil(10_000) { student(api(ecaRoster), "CHAN Siu Wai").get("status").asString == "P" }
        // The saved indicator shows that the tap reached the server before bulk editing starts.
        node(hasText("All changes saved"))
        click("Edit")
        click("Mark all exempt")
        compose.waitUntil(10_000) { statuses(api(ecaRoster)).all { it == "E" } }
        node(hasContentDescription("Close photo attendance") and isEnabled()).performClick()

        click("School")
        val date = pastSchoolDay()
        chooseDate(date)
        openUnit("1A")
        // School-mode rosters sit at the API root, while ECA rosters sit under eca/.
        val roster = "roster/?date=$date&session=AM&class=1A"
        click("Edit")
        click("Mark all attended")
        compose.waitUntil(10_000) { statuses(api(roster)).all { it == "P" } }
        click("Edit")
        click("Restore automatic results")
        // Every student is back to the result the card taps gave.
        compose.waitUntil(10_000) {
            // In this check, restored means every student has manual set to false and a status
            // equal to automatic_status.
            api(roster).getAsJsonArray("students").map { it.asJsonObject }.all { !it.get("manual").asBoolean && it.get("status") == it.get("automatic_status") }
        }
        node(hasText("Mark reviewed") and isEnabled()).performClick() // enabled once the restore's answer is in
        node(hasText("Reviewed by Mr CHAN Tai Man", substring = true))
        // The review flag is read from the server as well as shown in the banner.
        assertTrue(api(roster).getAsJsonObject("review").get("reviewed").asBoolean)

        // The starting status comes from the server, so the expected step is known whatever state
        // earlier runs left behind.
        val before = student(api(roster), "CHAN Siu Ming").get("status").asString
        click("CHAN Siu Ming")
        // The card's photo comes from the photo origin with the teacher's token.
        node(hasContentDescription("CHAN Siu Ming"))
        // One tap moves the student one step on the school cycle.
        compose.waitUntil(10_000) { student(api(roster), "CHAN Siu Ming").get("status").asString == schoolCycle(before) }

        // Another teacher marks the student first; the app's next tap carries the old version.
        val current = student(api(roster), "CHAN Siu Ming")
        // Two steps ahead differs from both the current status and the app's next step. From P,
        // the app would send X while this writes L, so the final assertion can tell the two apart.
        val other = schoolCycle(schoolCycle(current.get("status").asString))
        // This write carries the current version and expected status. It leaves the app holding an
        // older version.
        api("mark/", mapOf("record_id" to current.get("id").asInt, "version" to current.get("version").asInt,
            "expected_status" to current.get("status").asString, "status" to other, "date" to "$date", "session" to "AM", "class" to "1A", "slot" to ""))
        // This tap goes out with the version the app last saw. The test expects the conflict
        // message in reply.
        click("CHAN Siu Ming")
        node(hasText("Another teacher updated attendance", substring = true))
        // The other teacher's status must still stand after the app's tap.
        assertEquals(other, student(api(roster), "CHAN Siu Ming").get("status").asString)
    }
}
