package hk.edu.alrolio.adminplatform.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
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

/** Jobs 11, 12 and 13 in the teacher's frame: the school calendar (and the portal's, with exam days), the assignment board with an upload, messages. */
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

    /**
     * Builds the calendar heading: the full English month name, then the year number.
     */
    private fun monthTitle(month: YearMonth) = "${month.month.getDisplayName(TextStyle.FULL, Locale.ENGLISH)} ${month.year}"

    @Test
    fun calendarMonths() {
        compose.startInEnglish()
        compose.navigateTo("Calendar")
        val month = YearMonth.from(school.today())
        compose.waitForText(monthTitle(month))
        compose.onNodeWithText("Next").performClick()
        compose.waitForText(monthTitle(month.plusMonths(1)))
        openExamDay(month.plusMonths(1))
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() } // the system's back
        compose.waitForIdle()
        // The system back from the calendar must land on the teacher's records flow.
        assertEquals(AppFlow.TEACHER_RECORDS, compose.viewModel.flow)

        // The portal's Calendar tab, for a parent account the teacher adds.
        val parent = newStudent("261101", "QA Calendar").parentEmails.single()
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Add parent account").performClick()
        compose.onNodeWithText("Student number").performTextInput("261101")
        compose.onNodeWithText("Email").performClick()
        compose.onNodeWithText("Parent's email").performTextInput(parent)
        compose.onNodeWithText("Send code").performClick()
        compose.waitForText("One-time code")
        compose.onNodeWithText("One-time code").performTextInput(StandInApp.office("otp?contact=$parent")["code"].asString)
        compose.onNodeWithText("Verify").performClick()
        // After verifying, the parent's portal opens, and its Calendar tab starts at the current
        // month.
        compose.waitForText("Calendar")
        compose.onNodeWithText("Calendar").performClick()
        compose.waitForText(monthTitle(month))
        openExamDay(month)
    }

    /** From the [shown] month, goes on with Next to the first month with exams, taps its first exam day and waits for its papers. */
    private fun openExamDay(shown: YearMonth) {
        var month = shown
        // This is a lambda rather than a value, so each call reads the month that the loop has
        // moved on to.
        val examDays = { month.atDay(1).datesUntil(month.plusMonths(1).atDay(1)).filter { school.day(it).exam != null }.toList() }
        // Does not page at all when the shown month already has an exam day.
        while (examDays().isEmpty()) {
            compose.onNodeWithText("Next").performClick()
            month = month.plusMonths(1)
            compose.waitForText(monthTitle(month))
        }
        // Day cells are matched by their number text. The month's first exam day is tapped.
        compose.onNodeWithText("${examDays().first().dayOfMonth}").performClick()
        // Every listed text must appear before the day's exam details count as loaded.
        listOf("Examinations", "S.1–S.3", "English Language", "08:30", "11:45", "Exam: Classrooms", "Exam: School Hall").forEach { compose.waitForText(it) }
    }

    @Test
    fun messagesMarkedRead() {
        compose.startInEnglish()
        compose.navigateTo("Messages")
        compose.waitForText("Staff meeting")
        compose.onNodeWithText("Mark all read").performClick()
        // The zero count confirms that the read marks took effect.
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
        // nextStartedActivityForResult is the picker launched by Choose image. Answering it with
        // RESULT_OK and the file's URI plays a user picking that image.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        compose.onNodeWithText("Upload").performClick()
        compose.waitForText("Assignment board photo submitted.")
        // A byte comparison shows that some post carries exactly the picked image.
        assertTrue(school.posts.any { it.image.contentEquals(PNG) })
    }
}

/** A 1x1 PNG. */
private val PNG = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==")
