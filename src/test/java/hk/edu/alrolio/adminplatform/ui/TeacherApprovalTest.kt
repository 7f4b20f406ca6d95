package hk.edu.alrolio.adminplatform.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import hk.edu.alrolio.adminplatform.MainActivity
import hk.edu.alrolio.adminplatform.StandInApp
import hk.edu.alrolio.adminplatform.stubs.DeleteRequest
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 21: pending records approved or rejected one by one or together, and delete requests reviewed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class TeacherApprovalTest {
    companion object {
        @BeforeClass @JvmStatic
        fun standIn() = StandInApp.start()
    }

    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(SignedInTeacher()).around(compose)

    /** Rows left pending by earlier tests would push this test's cards off the screen: they are settled first. */
    @Before
    fun settlePending() {
        school.records.filter { it.status == "pending" }.forEach { it.status = "rejected" }
        school.deleteRequests.filter { it.status == "pending" }.forEach { it.status = "rejected" }
    }

    private fun openApprovals(remarks: String) {
        compose.startInEnglish()
        compose.navigateTo("Approvals")
        // Waits for a card's remarks so that clicks never land on a list that is still loading.
        compose.waitForText(remarks)
    }

    /** The [label] button of the card of record [id] (cards stand in the order of the pending list). */
    private fun clickOnRecord(label: String, id: Int) {
        // indexOfFirst gives -1 when the record is not pending, so the record must still be in the
        // list when this is called.
        val index = compose.viewModel.teacherApprovalUiState.pendingRecords.indexOfFirst { it.id == id }
        compose.onAllNodesWithText(label)[index].performClick()
    }

    @Test
    fun approveOneRejectOneAndReviewADeleteRequest() {
        val first = seedRecord("240112", 4, "LML", "pending", "Shouting.")
        val second = seedRecord("240205", 4, "LML", "pending", "Running in the corridor.")
        val approved = seedRecord("230301", 2, "LML", "approved", "Wrong student.")
        // The request points at the approved record, so approving the request should turn that
        // record's status to deleted.
        val request = DeleteRequest(school.nextId(), approved.id, approved.by, "Recorded for the wrong student.", school.now())
        school.deleteRequests += request
        openApprovals(second.remarks)

        clickOnRecord("Approve", first.id)
        // The pending list shrinks after each decision. Waiting for the card to vanish makes the
        // next index come from the updated list.
        compose.waitUntilGone(first.remarks)
        clickOnRecord("Reject", second.id)
        compose.waitUntilGone(second.remarks)
        assertEquals("approved", first.status)
        assertEquals("rejected", second.status)

        val index = compose.viewModel.teacherApprovalUiState.pendingDeleteRequests.indexOfFirst { it.id == request.id }
        compose.onAllNodesWithText("Approve delete")[index].performClick()
        // Approving a delete asks for confirmation before it is sent.
        compose.onNodeWithText("Confirm").performClick()
        compose.waitUntilGone(request.note)
        assertEquals("deleted", approved.status)
    }

    @Test
    fun approveSelected() {
        val records = listOf(seedRecord("240112", 4, "LML", "pending", "Late again."), seedRecord("220511", 4, "LML", "pending", "Noisy."))
        openApprovals(records[1].remarks)
        // Select all, followed by the bulk button, should empty the pending list. The empty
        // message is the sign that both records were sent.
        compose.onNodeWithText("Select all").performClick()
        compose.onNodeWithText("Approve selected", substring = true).performClick()
        compose.waitForText("Nothing to approve.")
        records.forEach { assertEquals("approved", it.status) }
    }
}
