/*
 * Shared helpers for the teacher UI tests, which run under Robolectric against StandInApp.
 * SignedInTeacher is a JUnit rule that saves a teacher token ahead of the activity rule, taking
 * the email from SignedInAs on the test method when present. The MainRule extensions poll the
 * semantics tree with waitUntil because the server answers on other threads. startInEnglish and
 * awaitLoads decide that loading is over by counting the view model's active child coroutines.
 * seedRecord writes rows straight into the shared School.
 */
package hk.edu.alrolio.adminplatform.ui

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.ext.junit.rules.ActivityScenarioRule
import hk.edu.alrolio.adminplatform.AppViewModel
import hk.edu.alrolio.adminplatform.MainActivity
import hk.edu.alrolio.adminplatform.StandInApp
import hk.edu.alrolio.adminplatform.UserRole
import hk.edu.alrolio.adminplatform.stubs.Rec
import hk.edu.alrolio.adminplatform.stubs.School
import kotlinx.coroutines.Job
import org.junit.rules.TestWatcher
import org.junit.runner.Description

/** The seeded teacher a test signs in as (default: ctm@school.example, approver and record admin). */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class SignedInAs(val email: String)

/** Signs the teacher in through the stand-in's browser sign-in and stores the session before MainActivity starts. */
class SignedInTeacher : TestWatcher() {
    override fun starting(description: Description) {
        // getAnnotation reads the annotation from the test method, which is the only target
        // SignedInAs allows. Without it, the default teacher is used.
        val email = description.getAnnotation(SignedInAs::class.java)?.email ?: "ctm@school.example"
        StandInApp.sessionStore.saveTeacherToken(StandInApp.googleToken(UserRole.TEACHER, email))
    }
}

/** The stand-in school, shared by every test of the JVM: tests add the rows they look for. */
internal val school: School get() = StandInApp.server.school

/** A conduct record another teacher (or this one) made outside the test, with a remark no other test uses. */
internal fun seedRecord(studentNumber: String, misconduct: Int, by: String, status: String, remarks: String): Rec {
    // The epoch-millisecond suffix keeps the remark unique across tests, so "Late" becomes "Late "
    // followed by the millisecond count. Only records with status "approved" get approvedBy 1 and
    // approvedAt; all others get null for both.
    val at = school.now()
    return Rec(
        school.nextId(), school.studentByNumber(studentNumber)!!.id, misconduct, "W", 0, at.toLocalDate(), at, "$remarks ${at.toInstant().toEpochMilli()}",
        school.teacherByCode(by)!!.id, status, approvedBy = if (status == "approved") 1 else null, approvedAt = if (status == "approved") at else null,
    ).also { school.records += it }
}

typealias MainRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * fetchSemanticsNodes returns an empty list instead of throwing, so this can be polled.
 * useUnmergedTree also counts text that sits inside merged nodes.
 */
private fun MainRule.shows(text: String, substring: Boolean) =
    onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

/** Waits (the server answers on its own threads) until [text] shows. */
fun MainRule.waitForText(text: String, substring: Boolean = false) = waitUntil(10_000) { shows(text, substring) }

fun MainRule.waitUntilGone(text: String, substring: Boolean = false) = waitUntil(10_000) { !shows(text, substring) }

/** Waits until the records screen shows, in English. */
fun MainRule.startInEnglish() {
    // Accepts the title in either language, then taps English only if that button shows.
    waitUntil(15_000) { shows("Conduct records", false) || shows("操行紀錄", false) }
    if (shows("English", false)) {
        onNodeWithText("English").performClick()
        // The switch reloads the list, and that load goes back to the records screen when it lands.
        awaitLoads()
    }
    waitForText("Conduct records")
}

/** The view model's loads are in: only its push collector, which runs for good, is left. */
val AppViewModel.loadsAreIn: Boolean get() = viewModelScope.coroutineContext[Job]!!.children.count { it.isActive } <= 1

fun MainRule.awaitLoads() = waitUntil(10_000) { viewModel.loadsAreIn }

/**
 * ViewModelProvider on the activity returns the instance already held in that activity's store, so
 * this reads the screen's live state.
 */
val MainRule.viewModel: AppViewModel get() = ViewModelProvider(activity)[AppViewModel::class.java]

/** Goes to a teacher screen through the navigation row (it scrolls sideways). */
fun MainRule.navigateTo(label: String) {
    onNodeWithText(label).performScrollTo().performClick()
}
