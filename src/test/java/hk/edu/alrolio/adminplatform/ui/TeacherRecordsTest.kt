package hk.edu.alrolio.adminplatform.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import hk.edu.alrolio.adminplatform.MainActivity
import hk.edu.alrolio.adminplatform.StandInApp
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jobs 18 and 19: the teacher's records, the own class and a student's profile. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class TeacherRecordsTest {
    companion object {
        @BeforeClass @JvmStatic
        fun standIn() = StandInApp.start()
    }

    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(SignedInTeacher()).around(compose)

    /**
     * Types into the search box and presses its search button. Results load asynchronously, so
     * callers wait for text afterwards.
     */
    private fun search(text: String) {
        compose.onNodeWithText("Search student or class").performTextInput(text)
        compose.onNodeWithContentDescription("Search").performClick()
    }

    @Test
    fun filterSearchAndDelete() {
        // Both records belong to one student, so a single search shows both. They differ in author
        // and status, which the filters then split.
        val mine = seedRecord("220511", 2, "CTM", "approved", "Mine.")
        val theirs = seedRecord("220511", 4, "LML", "pending", "Theirs.")
        compose.startInEnglish()
        search("220511")
        compose.waitForText(mine.remarks)
        compose.waitForText(theirs.remarks)
        // Pending hides the approved record and keeps the pending one.
        compose.onNodeWithText("Pending").performClick()
        compose.waitUntilGone(mine.remarks)
        compose.onNodeWithText(theirs.remarks).assertIsDisplayed()
        compose.onNodeWithText("All").performClick()
        compose.waitForText(mine.remarks)
        // The ownership filter drops the record made under the LML code.
        compose.onNodeWithText("Only records I made").performClick()
        compose.waitUntilGone(theirs.remarks)

        // The icon index follows the order of the view model's filtered records, as the list shows
        // them.
        val index = compose.viewModel.teacherRecordsUiState.records.indexOfFirst { it.id == mine.id }
        compose.onAllNodesWithContentDescription("Delete")[index].performClick()
        compose.onNodeWithText("Delete this record?").assertIsDisplayed()
        // This is the dialog's Delete button. The list's icons are matched by description, not by
        // text.
        compose.onNodeWithText("Delete").performClick()
        compose.waitForText("Record deleted.")
        compose.waitUntilGone(mine.remarks)
        assertEquals("deleted", mine.status)
    }

    @Test
    @SignedInAs("lml@school.example")
    fun deletingAnApprovedRecordAsksForApproval() {
        val record = seedRecord("220507", 2, "LML", "approved", "No tie.")
        compose.startInEnglish()
        // This account gets no Approvals navigation item.
        compose.onNodeWithText("Approvals").assertDoesNotExist()
        search("220507")
        compose.waitUntil(10_000) { compose.viewModel.teacherRecordsUiState.records.any { it.id == record.id } }
        compose.onNodeWithText("Only records I made").performClick()
        // Waits until the filtered list holds only this record, so the single Delete icon found
        // next belongs to it.
        compose.waitUntil(10_000) { compose.viewModel.teacherRecordsUiState.records.map { it.id } == listOf(record.id) }
        compose.onNodeWithContentDescription("Delete").performClick()
        // For an approved record, the dialog offers a request in place of a direct delete.
        compose.onNodeWithText("Request delete").performClick()
        compose.waitForText("Delete request submitted. Waiting for admin approval.")
        compose.onNodeWithText("Delete request pending").assertIsDisplayed()
        // Exactly one pending request must point at this record.
        assertEquals(1, school.deleteRequests.count { it.record == record.id && it.status == "pending" })
    }

    @Test
    fun ownClassAndStudentProfile() {
        // Seeded before the app starts, so the record is on the server when the Records list is
        // refreshed later.
        val record = seedRecord("220511", 2, "CTM", "approved", "Profile.")
        compose.startInEnglish()
        compose.navigateTo("My class")
        compose.waitForText("WONG Ka Yan")
        compose.onNodeWithText("CHAN Siu Ming").performClick()
        compose.waitForText("Wearing trainers.")
        compose.onNodeWithText("All").performClick()
        compose.waitForText("Talking during a test.")
        compose.awaitLoads() // the record may be in this term too: a late "All" load would reopen the profile
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("WONG Ka Yan")

        compose.navigateTo("Records")
        compose.onNodeWithContentDescription("Refresh").performClick() // the list was loaded before the record was seeded
        compose.waitForText(record.remarks)
        // onFirst is used because several records may carry the same student label.
        compose.onAllNodesWithText("3A / 11 / NG Man Hon").onFirst().performClick()
        compose.waitForText("NG Man Hon")
        compose.waitForText(record.remarks)
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("Conduct records")
    }
}
