/*
 * Helpers for the portal tests. One adds a fresh student to the shared school, and the other opens
 * that student's parent portal with notifications turned off first and waits for the ECA load.
 */
package hk.edu.alrolio.adminplatform.ui

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.ComposeTestRule
import hk.edu.alrolio.adminplatform.AppViewModel
import hk.edu.alrolio.adminplatform.StandInApp
import hk.edu.alrolio.adminplatform.stubs.Student
import org.robolectric.Shadows.shadowOf

/**
 * A student of its own for a portal test, added to the shared stand-in school before the app loads
 * it: a class no teacher has (1Z, form 1) and a parent e-mail no other student shares.
 */
internal fun newStudent(number: String, name: String): Student = synchronized(school) {
    // The id comes from school.nextId(), and the parent list holds exactly one e-mail, which
    // openPortal reads with single().
    Student(school.nextId(), number, name, name, "1Z", 1, "$number@students.school.example", listOf("qa.$number@mail.example"), emptyList())
        .also { school.students += it }
}

/**
 * Opens the portal of [student]'s parent, signed in, in English, once the reload that English asks
 * for is done. Notifications are off, so the app asks Firebase for no push token (which under
 * Robolectric answers late or never) and starts that reload at once.
 */
internal fun ComposeTestRule.openPortal(student: Student): AppViewModel {
    shadowOf(StandInApp.app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
    // Also waits for the ECA load, which openPortal(String, String) does not.
    return openPortal(student.number, student.parentEmails.single()).also { viewModel ->
        StandInApp.waitUntil { !viewModel.studentUiState.isEcaLoading }
    }
}
