package hk.edu.alrolio.adminplatform.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import hk.edu.alrolio.adminplatform.AppFlow
import hk.edu.alrolio.adminplatform.AppViewModel
import hk.edu.alrolio.adminplatform.Language
import hk.edu.alrolio.adminplatform.MainActivity
import hk.edu.alrolio.adminplatform.StandInApp
import hk.edu.alrolio.adminplatform.UserRole
import hk.edu.alrolio.adminplatform.ui.theme.TTCAppTheme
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
 * Job 16: the timetable from MainActivity against the stand-in server. Until AppRoot shows the
 * timetable, each test puts the screen into MainActivity with the view model's token.
 */
@RunWith(RobolectricTestRunner::class)
class TimetableScreenTest {
    companion object {
        @BeforeClass @JvmStatic
        fun standIn() = StandInApp.start()
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: Activity

    @After
    fun close() = scenario.close()

    /** MainActivity with the stored session restored, in English, showing [screen]. */
    private fun open(flow: AppFlow, screen: @Composable (AppViewModel) -> Unit): AppViewModel {
        scenario = StandInApp.launch()
        val viewModel = StandInApp.viewModel(scenario)
        StandInApp.waitUntil { viewModel.flow == flow }
        viewModel.updateLanguage(Language.EN)
        scenario.onActivity {
            activity = it
            it.setContent { TTCAppTheme { screen(viewModel) } }
        }
        return viewModel
    }

    /** Scrolls the timetable's list to the row showing [text]. */
    private fun scrollTo(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

    @Test
    fun studentSeesTheDayBlocksAndSavesThePdf() {
        StandInApp.sessionStore.saveStudentToken(StandInApp.googleToken(UserRole.STUDENT, "240103@students.school.example"))
        open(AppFlow.PARENT_STUDENT) { viewModel ->
            TimetableScreen(viewModel.language, viewModel.getTimetableAccessToken(), false, viewModel::timetableSessionExpired, viewModel::updateLanguage)
        }
        // Class 1A's cycle: English in period 1 of day 1, Visual Arts on day 2.
        compose.await("CHAN Siu Ming (1A) · Day 1-6", substring = true)
        scrollTo("English Language")
        scrollTo("Day 2")
        compose.onNodeWithText("Day 2").performClick()
        scrollTo("Visual Arts")

        compose.onNodeWithContentDescription("Export PDF").performClick()
        compose.await("Save PDF", substring = true)
        compose.onNodeWithText("Save PDF").performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        val saved = File.createTempFile("timetable", ".pdf")
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(saved)))
        StandInApp.waitUntil { saved.length() > 0 }
        assertTrue(saved.readText().startsWith("%PDF"))
    }

    @Test
    @Config(qualifiers = "w1000dp-h800dp")
    fun teacherSeesTheCycleGridAndWhereAStudentIs() {
        StandInApp.sessionStore.saveTeacherToken(StandInApp.googleToken(UserRole.TEACHER, "ctm@school.example"))
        open(AppFlow.TEACHER_RECORDS) { TeacherTimetableScreen(it) }
        // CTM teaches 1A English in period 1 of day 1, shown in the six-day grid.
        compose.await("Mr CHAN Tai Man · Day 1-6", substring = true)
        compose.onNodeWithTag("timetable-six-day-grid").assertExists()
        compose.onNodeWithTag("cycle-lesson-1-1-English Language").assertExists()

        compose.onNodeWithText("Whereabouts").performClick()
        compose.onNodeWithText("Search people").performTextInput("CHAN Siu Ming")
        compose.mainClock.advanceTimeBy(400)
        compose.await("1A / 3 / CHAN Siu Ming", substring = true)
        compose.onNodeWithContentDescription("Open 1A / 3 / CHAN Siu Ming").performClick()
        compose.await("1A · 3", substring = true)
    }

    @Test
    fun aRevokedTokenLogsTheTeacherOut() {
        val token = StandInApp.googleToken(UserRole.TEACHER, "ctm@school.example")
        StandInApp.sessionStore.saveTeacherToken(token)
        val viewModel = open(AppFlow.TEACHER_RECORDS) { TeacherTimetableScreen(it) }
        compose.await("Mr CHAN Tai Man · Day 1-6", substring = true)
        runBlocking { StandInApp.repository.teacherLogout(token) }

        compose.onNodeWithContentDescription("Refresh").performClick()
        StandInApp.waitUntil {
            compose.waitForIdle()
            viewModel.flow == AppFlow.TEACHER_LOGIN
        }
        assertEquals("", StandInApp.sessionStore.teacherToken())
    }
}
