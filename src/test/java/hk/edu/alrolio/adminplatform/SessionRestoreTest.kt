/*
 * Checks which screen the app starts on for what the session store holds. An empty store gives
 * role choice, and a stored parent or teacher session is resumed. A teacher token the server
 * rejects is dropped, and the stored student session is used instead.
 */
package hk.edu.alrolio.adminplatform

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1: the start shows role choice, or restores a stored session. */
@RunWith(RobolectricTestRunner::class)
class SessionRestoreTest {
    companion object {
        @BeforeClass @JvmStatic
        fun standIn() = StandInApp.start()
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun withNoSessionRoleChoiceShows() {
        StandInApp.launch().use { scenario ->
            val viewModel = StandInApp.viewModel(scenario)
            // Any flow past LOADING ends the wait, so a wrong flow fails the assertion below
            // instead of timing out.
            StandInApp.waitUntil { viewModel.flow != AppFlow.LOADING }
            assertEquals(AppFlow.ROLE_SELECTION, viewModel.flow)
            // Checks that role choice is actually composed by finding one of its labels by text.
            compose.onNodeWithText("家長").assertExists()
        }
    }

    @Test
    fun storedParentSessionIsRestored() {
        StandInApp.storeParent("240103", "chan.family@mail.example")
        StandInApp.launch().use { scenario ->
            val viewModel = StandInApp.viewModel(scenario)
            // Waiting for loading to finish lets studentNumber be read from the loaded state, not
            // from a placeholder.
            StandInApp.waitUntil { viewModel.flow == AppFlow.PARENT_STUDENT && !viewModel.studentUiState.isLoading }
            assertEquals(UserRole.PARENT, viewModel.selectedRole)
            assertEquals("240103", viewModel.studentUiState.studentNumber)
        }
    }

    @Test
    fun storedTeacherSessionIsRestored() {
        StandInApp.sessionStore.saveTeacherToken(StandInApp.googleToken(UserRole.TEACHER, "ctm@school.example"))
        StandInApp.launch().use { scenario ->
            val viewModel = StandInApp.viewModel(scenario)
            StandInApp.waitUntil { viewModel.flow == AppFlow.TEACHER_RECORDS }
            assertTrue(viewModel.teacherSessionUiState.identity != null)
            // A restored teacher session loads its records without an error message.
            assertTrue(viewModel.teacherRecordsUiState.errorMessage == null)
        }
    }

    @Test
    fun aRejectedTeacherTokenFallsThroughToTheStudentSession() {
        // The server refuses this token, so the restore has to fall through to the student token.
        StandInApp.sessionStore.saveTeacherToken("no-longer-valid")
        StandInApp.sessionStore.saveStudentToken(StandInApp.googleToken(UserRole.STUDENT, "240103@students.school.example"))
        StandInApp.launch().use { scenario ->
            val viewModel = StandInApp.viewModel(scenario)
            StandInApp.waitUntil { viewModel.flow == AppFlow.PARENT_STUDENT && !viewModel.studentUiState.isLoading }
            assertEquals(UserRole.STUDENT, viewModel.selectedRole)
            assertEquals("240103", viewModel.studentUiState.studentNumber)
            // The refused teacher token is cleared from the store, not only skipped.
            assertEquals("", StandInApp.sessionStore.teacherToken())
        }
    }
}
