package hk.edu.alrolio.adminplatform.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import hk.edu.alrolio.adminplatform.AppFlow
import hk.edu.alrolio.adminplatform.MainActivity
import hk.edu.alrolio.adminplatform.StandInApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale

/** Jobs 11, 12 and 13 in the teacher's frame: the school calendar, the assignment board with an upload, messages. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class TeacherHostedScreensTest {
    companion object {
        @BeforeClass @JvmStatic
        fun standIn() = StandInApp.start()
    }

    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(SignedInTeacher()).around(compose)

    private fun monthTitle(month: YearMonth) = "${month.month.getDisplayName(TextStyle.FULL, Locale.ENGLISH)} ${month.year}"

    @Test
    fun calendarMonths() {
        compose.startInEnglish()
        compose.navigateTo("Calendar")
        val month = YearMonth.from(school.today())
        compose.waitForText(monthTitle(month))
        compose.onNodeWithText("Next").performClick()
        compose.waitForText(monthTitle(month.plusMonths(1)))
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() } // the system's back
        compose.waitForIdle()
        assertEquals(AppFlow.TEACHER_RECORDS, compose.viewModel.flow)
    }

    @Test
    fun messagesMarkedRead() {
        compose.startInEnglish()
        compose.navigateTo("Messages")
        compose.waitForText("Staff meeting")
        compose.onNodeWithText("Mark all read").performClick()
        compose.waitForText("Messages (0 unread)")
    }

    @Test
    fun boardUpload() {
        compose.startInEnglish()
        compose.navigateTo("Board")
        compose.waitForText("Choose image")
        compose.onNodeWithText("Choose image").performClick()
        val image = File(compose.activity.cacheDir, "picked.png").apply { writeBytes(PNG) }
        val shadow = shadowOf(compose.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        compose.onNodeWithText("Upload").performClick()
        compose.waitForText("Assignment board photo submitted.")
        assertTrue(school.posts.any { it.image.contentEquals(PNG) })
    }
}

/** A 1x1 PNG. */
private val PNG = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==")
