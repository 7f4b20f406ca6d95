package hk.edu.alrolio.adminplatform.ui

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import hk.edu.alrolio.adminplatform.MainActivity
import hk.edu.alrolio.adminplatform.StandInApp
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 23: an SOS report to the stand-in's office, its ticket, a reply, reopening, and a missing student. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class TeacherSOSTest {
    companion object {
        @BeforeClass @JvmStatic
        fun standIn() = StandInApp.start()
    }

    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(SignedInTeacher()).around(compose)

    /** Open tickets of an earlier test would open in place of the report form: the office settles them. */
    @Before
    fun settleOpenTickets() {
        // Each ticket that is not done is settled through the office endpoint, with an empty JSON
        // object as the body.
        school.tickets.filter { it.status != "done" }.forEach { StandInApp.office("sos/${it.id}/settle", "{}") }
    }

    @Test
    fun reportReplyAndReopen() {
        compose.startInEnglish()
        compose.navigateTo("SOS")
        compose.waitForText("R101 Room 101")
        compose.onNodeWithText("R101 Room 101").performClick()
        compose.onNodeWithText("Medical emergency").performClick()
        compose.onNodeWithText("Remark").performTextInput("A student fainted.")
        compose.onNodeWithText("Send SOS").performClick()
        compose.waitForText("Sent to office")
        // The newest ticket is last in the list, so this is the one just sent.
        val ticket = school.tickets.last()
        assertEquals("A student fainted.", ticket.remark)

        compose.onNodeWithText("Reply").performTextInput("She is awake now.")
        sendReply("She is awake now.")

        // The office settles the ticket with a resolution note, and the app shows that note only
        // after a refresh.
        StandInApp.office("sos/${ticket.id}/settle", """{"resolution_note": "Taken home by a parent."}""")
        compose.awaitLoads() // the refresh that the reply started, which would land with the ticket as it was
        compose.onNodeWithContentDescription("Refresh").performClick()
        compose.waitForText("Taken home by a parent.")
        compose.waitForText("Reopen")
        compose.onNodeWithText("Reply").performTextInput("Her mother is here.")
        compose.onNodeWithText("Send").performClick()
        // Sending on a settled ticket is refused with this message.
        compose.waitForText("This SOS ticket is settled. Reopen it to send a message.", substring = true)
        // The refused reply stays in the text field, ready to send after reopening.
        compose.onNode(hasSetTextAction()).assert(hasText("Her mother is here."))
        compose.onNodeWithText("Reopen").performClick()
        compose.waitForText("Sent to office")
        // Reopening sets the server's ticket status back to open.
        assertEquals("open", ticket.status)
        // The kept text is sent now that the ticket is open.
        sendReply("Her mother is here.")
    }

    /** Sends the typed [reply]: it shows among the ticket's events, and the box is empty again. */
    private fun sendReply(reply: String) {
        compose.onNodeWithText("Send").performClick()
        // Two conditions must hold at once. The reply shows in a node that takes no text input,
        // the event list, and no text field still holds it, so the box was cleared by the send.
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText(reply) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() &&
                compose.onAllNodes(hasText(reply) and hasSetTextAction()).fetchSemanticsNodes().isEmpty()
        }
    }

    @Test
    fun missingStudentAndAnEarlierTicket() {
        compose.startInEnglish()
        compose.navigateTo("SOS")
        compose.waitForText("Other location")
        compose.onNodeWithText("Other location").performClick()
        compose.onNodeWithText("Location").performTextInput("Playground corner")
        // A free-text location needs Next before the SOS type can be chosen.
        compose.onNodeWithText("Next").performClick()
        compose.onNodeWithText("Student missing").performClick()
        compose.onNodeWithText("Search student").performTextInput("240103")
        compose.onNodeWithContentDescription("Search").performClick()
        compose.waitForText("CHAN Siu Ming")
        compose.onNodeWithContentDescription("Photo").performClick()
        compose.awaitPhoto(school.studentByNumber("240103")!!) // the preview's photo
        compose.onNodeWithText("Close").performClick()
        compose.onNodeWithContentDescription("Search").performClick() // the preview hid the results
        compose.waitForText("CHAN Siu Ming")
        compose.onNodeWithText("CHAN Siu Ming").performClick()
        compose.onNodeWithText("Send SOS").performClick()
        compose.waitForText("Sent to office")
        assertEquals("Playground corner", school.tickets.last().location)
        // The ticket stores the student's id, looked up here by student number.
        assertEquals(school.students.first { it.number == "240103" }.id, school.tickets.last().student)

        // After New SOS, the first ticket in the shared list is expected by its reference. Opening
        // it must show the office's message.
        compose.onNodeWithContentDescription("New SOS").performClick()
        compose.waitForText(school.tickets.first().reference)
        compose.onNodeWithText(school.tickets.first().reference).performClick()
        compose.waitForText("The school nurse is on the way.")
    }
}
