/*
 * Checks that logout works in two steps. The first call ends only the active role's sessions and
 * returns to role choice, and a second call from role choice clears every stored token and the
 * selected role. For teachers it also checks that the server revokes the token, not only the local
 * store.
 */
package hk.edu.alrolio.adminplatform

import hk.edu.alrolio.adminplatform.data.network.ApiException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 24: logout of the signed-in role, and of every stored session from role choice. */
@RunWith(RobolectricTestRunner::class)
class LogoutTest {
    companion object {
        @BeforeClass @JvmStatic
        fun standIn() = StandInApp.start()
    }

    @Test
    fun logoutEndsOneRoleThenFromRoleChoiceAll() {
        StandInApp.storeParent("240103", "chan.family@mail.example")
        StandInApp.sessionStore.saveStudentToken(StandInApp.googleToken(UserRole.STUDENT, "240103@students.school.example"))
        StandInApp.launch().use { scenario ->
            val viewModel = StandInApp.viewModel(scenario)
            // Parent and student sessions are both stored, and the restore picks the parent one,
            // so the first logout must touch only the parent role.
            StandInApp.waitUntil { viewModel.flow == AppFlow.PARENT_STUDENT && !viewModel.studentUiState.isLoading }

            viewModel.logout()
            StandInApp.waitUntil { viewModel.flow == AppFlow.ROLE_SELECTION }
            assertTrue(StandInApp.sessionStore.parentSessions().isEmpty())
            // The student token surviving the first logout shows that one call ends a single role.
            assertTrue(StandInApp.sessionStore.studentToken().isNotEmpty())

            viewModel.logout()
            // There is no wait before this assertion, so the second logout must clear the student
            // token before it returns.
            assertEquals("", StandInApp.sessionStore.studentToken())
            assertEquals(null, viewModel.selectedRole)
        }
    }

    @Test
    fun teacherLogoutEndsTheSessionOnTheServer() {
        val token = StandInApp.googleToken(UserRole.TEACHER, "ctm@school.example")
        StandInApp.sessionStore.saveTeacherToken(token)
        StandInApp.launch().use { scenario ->
            val viewModel = StandInApp.viewModel(scenario)
            StandInApp.waitUntil { viewModel.flow == AppFlow.TEACHER_RECORDS }

            viewModel.logout()
            StandInApp.waitUntil { viewModel.flow == AppFlow.ROLE_SELECTION }
            assertEquals("", StandInApp.sessionStore.teacherToken())
            // The old token must now be refused with UNAUTHORIZED, which shows that logout reached
            // the server.
            val error = assertThrows(ApiException::class.java) { runBlocking { StandInApp.repository.teacherMe(token) } }
            assertEquals(ApiException.Kind.UNAUTHORIZED, error.kind)
        }
    }
}
