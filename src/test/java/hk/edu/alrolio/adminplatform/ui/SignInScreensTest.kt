/*
 * UI tests of the sign-in paths, plus await, awaitPhoto and openPortal(String, String), which the
 * portal tests also use. Every wait goes through StandInApp.waitUntil, and office calls change the
 * school's side, such as its clock, or read back a code it sent. The app opens in Chinese, so
 * tests wait for 家長 and then switch to English before looking for English labels. Each test
 * launches its own activity, and @After closes it.
 */
package hk.edu.alrolio.adminplatform.ui

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.platform.app.InstrumentationRegistry
import coil.imageLoader
import coil.memory.MemoryCache
import hk.edu.alrolio.adminplatform.AppFlow
import hk.edu.alrolio.adminplatform.AppViewModel
import hk.edu.alrolio.adminplatform.MainActivity
import hk.edu.alrolio.adminplatform.StandInApp
import hk.edu.alrolio.adminplatform.UserRole
import hk.edu.alrolio.adminplatform.stubs.Student
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Waits, running the main looper, until a node shows [text]. */
internal fun ComposeTestRule.await(text: String, substring: Boolean = false) =
    StandInApp.waitUntil { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Waits until the app has loaded [student]'s photo from the school API: its image loader keeps only a load that succeeded. */
internal fun ComposeTestRule.awaitPhoto(student: Student) = StandInApp.waitUntil {
    waitForIdle() // lays out the window that asks for it, a dialog's too
    // removePrefix drops the path's leading slash before it is appended to baseUrl. No memory
    // cache counts as not loaded.
    StandInApp.app.imageLoader.memoryCache?.get(MemoryCache.Key(StandInApp.server.baseUrl + student.apiPhotoPath.removePrefix("/"))) != null
}

/** Opens the portal of a parent already signed in, in English. */
internal fun ComposeTestRule.openPortal(studentNumber: String, email: String): AppViewModel {
    // The session is stored before launch, so the app opens already signed in.
    StandInApp.storeParent(studentNumber, email)
    val viewModel = StandInApp.viewModel(StandInApp.launch())
    // The first load, in the default language, must finish before the switch.
    StandInApp.waitUntil { viewModel.flow == AppFlow.PARENT_STUDENT && !viewModel.studentUiState.isLoading }
    // Switching language reloads the portal.
    onNodeWithText("English").performClick()
    // The reload in English ends by showing the portal again, so the test's next screen waits for it.
    StandInApp.waitUntil { viewModel.loadsAreIn }
    return viewModel
}

/** Jobs 2-6: role choice and language, parent login with a one-time code, children, Google sign-in. */
@RunWith(RobolectricTestRunner::class)
class SignInScreensTest {
    companion object {
        @BeforeClass @JvmStatic
        fun standIn() = StandInApp.start()
    }

    @After
    fun closeApp() = StandInApp.closeLaunched()

    @get:Rule
    val compose = createEmptyComposeRule()

    private fun sendCode(studentNumber: String, email: String) {
        compose.onNodeWithText("Student number").performTextInput(studentNumber)
        // Picking Email first brings up the parent's e-mail field that is typed into next.
        compose.onNodeWithText("Email").performClick()
        compose.onNodeWithText("Parent's email").performTextInput(email)
        compose.onNodeWithText("Send code").performClick()
    }

    /**
     * Reads the code the office issued for that contact, so the test types the real one.
     */
    private fun code(email: String) = StandInApp.office("otp?contact=$email")["code"].asString

    @Test
    fun roleChoiceInEitherLanguage() {
        val viewModel = StandInApp.viewModel(StandInApp.launch())
        compose.await("家長")
        compose.onNodeWithText("English").performClick()
        listOf("Parent", "Student", "Teacher").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("中文").performClick()
        compose.onNodeWithText("老師").assertExists()
        compose.onNodeWithText("學生").performClick()
        // Picking a role moves the flow on to that role's login.
        assertEquals(AppFlow.STUDENT_LOGIN, viewModel.flow)
    }

    @Test
    fun parentSignsInWithTheCodeSentAfterAWrongOneAndAResend() {
        val email = "cheung.parent@mail.example"
        val viewModel = StandInApp.viewModel(StandInApp.launch())
        compose.await("家長")
        compose.onNodeWithText("English").performClick()
        compose.onNodeWithText("Parent").performClick()
        sendCode("230318", email)
        compose.await("One-time code")
        // 000000 is a wrong code.
        compose.onNodeWithText("One-time code").performTextInput("000000")
        compose.onNodeWithText("Verify").performClick()
        compose.await("驗證碼不正確", substring = true)
        // Right after a send, the resend button shows a countdown in its label and stays disabled.
        compose.onNodeWithText("Resend code (", substring = true).assertIsNotEnabled()

        // The school's clock and the app's main looper both move 61 seconds, so both sides agree
        // the cooldown is over.
        StandInApp.office("clock", """{"advance_seconds": 61}""")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        compose.onNodeWithText("Resend code").assertIsEnabled().performClick()
        // A new cooldown above zero shows that the resend went through before the new code is
        // read.
        StandInApp.waitUntil { viewModel.otpUiState.resendCooldownSeconds > 0 && !viewModel.otpUiState.isLoading }
        // The wrong code is cleared first, because typing would add to it.
        compose.onNodeWithText("One-time code").performTextClearance()
        compose.onNodeWithText("One-time code").performTextInput(code(email))
        compose.onNodeWithText("Verify").performClick()
        // Records being present shows the portal loaded with this child's data.
        StandInApp.waitUntil { viewModel.flow == AppFlow.PARENT_STUDENT && viewModel.studentUiState.records.isNotEmpty() }
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Broke a chair."))
        assertEquals("230318", viewModel.studentUiState.studentNumber)
    }

    @Test
    fun aSecondChildIsAddedSwitchedToAndLoggedOutAlone() {
        val email = "chan.family@mail.example"
        val viewModel = compose.openPortal("240103", email)
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Add another child").performClick()
        sendCode("220507", email)
        compose.await("One-time code")
        compose.onNodeWithText("One-time code").performTextInput(code(email))
        compose.onNodeWithText("Verify").performClick()
        // Verifying the second child switches the portal to that child.
        StandInApp.waitUntil { viewModel.flow == AppFlow.PARENT_STUDENT && viewModel.studentUiState.studentNumber == "220507" }

        compose.onNodeWithText("Children").performClick()
        compose.onNodeWithText("陳小明").performClick()
        // Choosing the first child's name under Children switches back.
        StandInApp.waitUntil { viewModel.studentUiState.studentNumber == "240103" && !viewModel.studentUiState.isLoading }

        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Log out").performClick()
        StandInApp.waitUntil { viewModel.flow == AppFlow.ROLE_SELECTION }
        // Log out removes only the current child, 240103, and the other child's session stays
        // stored.
        assertEquals(listOf("220507"), StandInApp.sessionStore.parentSessions().map { it.studentNumber })
    }

    /** Opens the role's sign-in screen, tries the device's Google sign-in, then starts one in the browser and completes it on the stand-in's page. */
    private fun signInInBrowser(role: String, account: String, activity: MainActivity) {
        compose.await("家長")
        compose.onNodeWithText("English").performClick()
        compose.onNodeWithText(role).performClick()
        compose.onNodeWithText("Sign in with Google").performClick()
        // The device's own sign-in fails here, which brings up the browser option.
        compose.await("Google Sign-In is unavailable on this device.")
        compose.onNodeWithText("Continue in browser").performClick()
        compose.await("Cancel browser sign-in")
        // The browser sign-in is started as an ACTION_VIEW intent whose data is the sign-in page.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // Opening that page with the account completes the sign-in on the server. The app then
        // learns of it through the return link or on resume.
        StandInApp.get("${opened.dataString}?account=$account")
    }

    @Test
    fun studentSignsInInTheBrowserAndReturnsByTheLink() {
        val scenario = StandInApp.launch()
        val viewModel = StandInApp.viewModel(scenario)
        scenario.onActivity { signInInBrowser("Student", "240112@students.school.example", it) }
        scenario.onActivity {
            // Delivers the return link through onNewIntent, as a browser redirect would.
            InstrumentationRegistry.getInstrumentation()
                .callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse("ttcapp://google-auth-complete")))
        }
        // Two seconds of looper time let the follow-up calls run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        StandInApp.waitUntil { viewModel.flow == AppFlow.PARENT_STUDENT && !viewModel.studentUiState.isLoading }
        assertEquals(UserRole.STUDENT, viewModel.selectedRole)
        assertEquals("240112", viewModel.studentUiState.studentNumber)
    }

    @Test
    fun teacherSignsInInTheBrowserAndIsPickedUpOnResume() {
        val scenario = StandInApp.launch()
        val viewModel = StandInApp.viewModel(scenario)
        scenario.onActivity { signInInBrowser("Teacher", "lml@school.example", it) }
        // Stepping down to STARTED and back to RESUMED makes the activity pause and resume, as it
        // would when the browser returns without a link.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        StandInApp.waitUntil { viewModel.flow == AppFlow.TEACHER_RECORDS }
        assertEquals(UserRole.TEACHER, viewModel.selectedRole)
        // A stored teacher token shows the sign-in was saved.
        assert(StandInApp.sessionStore.teacherToken().isNotEmpty())
    }
}
