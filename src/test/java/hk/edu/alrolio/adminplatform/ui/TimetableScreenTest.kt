/*
 * Runs the timetable through MainActivity against StandInApp, launched by ActivityScenario for
 * each test. The four cases are a student's day blocks and PDF export, a parent switching
 * children, a teacher's six-day grid and whereabouts search, and a revoked token returning the
 * teacher to login. Each test saves a session in sessionStore first. It then calls open(), which
 * launches the activity, waits for the expected flow, switches to English and waits for loads. An
 * empty compose rule is used because the scenario is launched and closed per test.
 */
package hk.edu.alrolio.adminplatform.ui

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import hk.edu.alrolio.adminplatform.AppFlow
import hk.edu.alrolio.adminplatform.AppViewModel
import hk.edu.alrolio.adminplatform.MainActivity
import hk.edu.alrolio.adminplatform.StandInApp
import hk.edu.alrolio.adminplatform.UserRole
import hk.edu.alrolio.adminplatform.data.StoredParentSession
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Job 16: the timetable from MainActivity against the stand-in server, reached through the portal's
 * Timetable tab or the teacher's navigation.
 */
@RunWith(RobolectricTestRunner::class)
class TimetableScreenTest {
    companion object {
        @BeforeClass @JvmStatic
        fun standIn() = StandInApp.start()
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Set by open(), which every test calls before anything else, because close() reads this.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: Activity

    @After
    fun close() = scenario.close()

    /**
     * MainActivity with the stored session restored, switched to English as a user does, once the
     * reload that asks for is in (only the view model's push collector left). Notifications are off,
     * so the portal's reload waits for no push token.
     */
    private fun open(flow: AppFlow): AppViewModel {
        shadowOf(StandInApp.app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        scenario = StandInApp.launch()
        val viewModel = StandInApp.viewModel(scenario)
        // The first wait makes sure the English button is on screen. The second wait checks the
        // flow again because the language switch starts a reload.
        StandInApp.waitUntil { viewModel.flow == flow }
        compose.onNodeWithText("English").performClick()
        StandInApp.waitUntil { viewModel.flow == flow && viewModel.loadsAreIn }
        // Keeps the Activity so the PDF test can reach its Robolectric shadow for started
        // activities and results.
        scenario.onActivity { activity = it }
        return viewModel
    }

    /** Scrolls the timetable's list to the row showing [text]. */
    private fun scrollTo(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

    @Test
    @Config(qualifiers = "h1000dp") // the portal's header and tabs above the timetable's title
    fun studentSeesTheDayBlocksAndSavesThePdf() {
        StandInApp.sessionStore.saveStudentToken(StandInApp.googleToken(UserRole.STUDENT, "240103@students.school.example"))
        open(AppFlow.PARENT_STUDENT)
        compose.onNodeWithText("Timetable").performClick()
        // Class 1A's cycle: English in period 1 of day 1, Visual Arts on day 2.
        compose.await("CHAN Siu Ming (1A) · Day 1-6", substring = true)
        scrollTo("English Language")
        scrollTo("Day 2")
        // Visual Arts is checked only after Day 2 is selected, since the list shows one day's
        // blocks at a time.
        compose.onNodeWithText("Day 2").performClick()
        scrollTo("Visual Arts")

        compose.onNodeWithContentDescription("Export PDF").performClick()
        compose.await("Save PDF", substring = true)
        compose.onNodeWithText("Save PDF").performClick()
        // The Save PDF tap must have started ACTION_CREATE_DOCUMENT. The test then answers in
        // place of the document picker, handing back a temporary file's Uri with RESULT_OK.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        val saved = File.createTempFile("timetable", ".pdf")
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(saved)))
        // The file is written after the result arrives, so the test waits for a non-empty file; a
        // PDF's bytes start with "%PDF".
        StandInApp.waitUntil { saved.length() > 0 }
        assertTrue(saved.readText().startsWith("%PDF"))
    }

    @Test
    @Config(qualifiers = "h1000dp") // the portal's header and tabs above the timetable's title
    fun aParentSeesTheShownChildsTimetable() {
        val email = "chan.family@mail.example"
        StandInApp.sessionStore.saveParentSessions(
            listOf("240103", "220507").map { StoredParentSession(it, StandInApp.parentToken(it, email), school.studentByNumber(it)!!.ename) },
        )
        StandInApp.sessionStore.saveActiveParentStudentNumber("240103")
        val viewModel = open(AppFlow.PARENT_STUDENT)
        compose.onNodeWithText("Timetable").performClick()
        compose.await("CHAN Siu Ming (1A) · Day 1-6", substring = true)

        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Switch to CHAN Siu Wai").performClick()
        // Waits on the view model until the switch to 220507 has finished loading before tapping
        // the tab again, so the title is read from the new child.
        StandInApp.waitUntil { viewModel.studentUiState.studentNumber == "220507" && !viewModel.studentUiState.isLoading }
        compose.onNodeWithText("Timetable").performClick()
        compose.await("CHAN Siu Wai (3A) · Day 1-6", substring = true)
    }

    @Test
    @Config(qualifiers = "w1000dp-h800dp")
    fun teacherSeesTheCycleGridAndWhereAStudentIs() {
        StandInApp.sessionStore.saveTeacherToken(StandInApp.googleToken(UserRole.TEACHER, "ctm@school.example"))
        open(AppFlow.TEACHER_RECORDS)
        compose.onNodeWithText("Timetable").performScrollTo().performClick()
        // CTM teaches 1A English in period 1 of day 1, shown in the six-day grid.
        compose.await("Mr CHAN Tai Man · Day 1-6", substring = true)
        compose.onNodeWithTag("timetable-six-day-grid").assertExists()
        compose.onNodeWithTag("cycle-lesson-1-1-English Language").assertExists()

        compose.onNodeWithText("Whereabouts").performClick()
        compose.onNodeWithText("Search people").performTextInput("CHAN Siu Ming")
        // Moves the compose test clock 400 ms forward, so work scheduled on that clock within that
        // time runs before the result is awaited.
        compose.mainClock.advanceTimeBy(400)
        compose.await("1A / 3 / CHAN Siu Ming", substring = true)
        compose.onNodeWithContentDescription("Open 1A / 3 / CHAN Siu Ming").performClick()
        compose.await("1A · 3", substring = true)
    }

    @Test
    fun aRevokedTokenLogsTheTeacherOut() {
        val token = StandInApp.googleToken(UserRole.TEACHER, "ctm@school.example")
        StandInApp.sessionStore.saveTeacherToken(token)
        val viewModel = open(AppFlow.TEACHER_RECORDS)
        compose.onNodeWithText("Timetable").performScrollTo().performClick()
        compose.await("Mr CHAN Tai Man · Day 1-6", substring = true)
        // Revokes the token through the repository directly, so the server rejects it while the
        // app still has it stored.
        runBlocking { StandInApp.repository.teacherLogout(token) }

        compose.onNodeWithContentDescription("Refresh").performClick()
        // waitForIdle inside the condition lets Compose process the refresh's outcome on every
        // poll. After that, the flow must be back at login and the stored teacher token must be
        // empty.
        StandInApp.waitUntil {
            compose.waitForIdle()
            viewModel.flow == AppFlow.TEACHER_LOGIN
        }
        assertEquals("", StandInApp.sessionStore.teacherToken())
    }
}
