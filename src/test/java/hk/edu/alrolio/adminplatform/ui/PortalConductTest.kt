/*
 * UI tests of the parent portal's conduct tab, run on the real app launched by StandInApp, with
 * records and card taps added to the shared school before or while the app reads them. The first
 * test seeds 22 records this term and one from 400 days ago. It pages through them 20 at a time,
 * switches to all terms, opens a two-of-three escalation sheet and relaunches to check that the
 * term choice is kept. The second posts taps through the office endpoint and checks the minute
 * refresh and the day-by-day browser. @After closes the launched activity.
 */
package hk.edu.alrolio.adminplatform.ui

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import hk.edu.alrolio.adminplatform.AppFlow
import hk.edu.alrolio.adminplatform.StandInApp
import hk.edu.alrolio.adminplatform.stubs.Rec
import hk.edu.alrolio.adminplatform.stubs.Student
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jobs 7 and 8: the conduct tab of the parent portal, and the card taps on it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class PortalConductTest {
    companion object {
        @BeforeClass @JvmStatic
        fun standIn() = StandInApp.start()
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun closeApp() = StandInApp.closeLaunched()

    /** An approved record that Mr WONG (who never signs in) made [daysAgo]. */
    private fun record(student: Student, misconduct: Int, daysAgo: Long, remarks: String) = synchronized(school) {
        // Every change to school goes through synchronized(school), as the other helpers' reads
        // do.
        val at = school.now().minusDays(daysAgo)
        school.records += Rec(school.nextId(), student.id, misconduct, "W", 0, at.toLocalDate(), at, remarks, 3, "approved", 1, at)
    }

    /**
     * Counts matching nodes without asserting, so a number taken before a tap can be compared with
     * one taken after.
     */
    private fun countOf(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test
    fun recordsPageByPageThenAllTermsThenAnEscalationsRecords() {
        val student = newStudent("260701", "QA Conduct")
        // Newest first, page one holds Late second, Late first and Uniform 20 down to Uniform 3.
        // That is 20 rows, so Uniform 2 and 1 wait for page two, and the 400-day-old record falls
        // outside this term.
        record(student, 2, 400, "From last year.")
        (1..20).forEach { record(student, 2, 0, "Uniform $it.") }
        record(student, 1, 0, "Late, first.")
        record(student, 1, 0, "Late, second.")
        val viewModel = compose.openPortal(student)
        val list = compose.onNode(hasScrollToIndexAction())
        compose.awaitPhoto(student) // the header's photo

        // The app asks for 20 records a page: the two oldest of this term come when the last one shows.
        compose.await("Late, second.")
        list.performScrollToNode(hasText("Uniform 3."))
        // Reaching Uniform 3, the twentieth row, brings the second page. 22 is every record of
        // this term.
        StandInApp.waitUntil { viewModel.studentUiState.records.size == 22 }
        list.performScrollToNode(hasText("Uniform 1."))
        // Even with the whole term loaded, last year's record stays out.
        compose.onNodeWithText("From last year.").assertDoesNotExist()

        list.performScrollToNode(hasText("All terms"))
        compose.onNodeWithText("All terms").performClick()
        // Switching terms loads again from the first page: 20 of the 23 records.
        StandInApp.waitUntil { viewModel.studentUiState.records.size == 20 && !viewModel.studentUiState.isLoading } // its first page is in
        compose.onNodeWithText("All terms").assertIsSelected()
        // Last year's record, the oldest of all terms, comes with the second page.
        list.performScrollToNode(hasText("Uniform 3."))
        // 23 is the 22 from this term plus the one from last year.
        StandInApp.waitUntil { viewModel.studentUiState.records.size == 23 }
        list.performScrollToNode(hasText("From last year."))

        // Two of every three late records: the row's sheet lists both.
        val row = hasText("2 / 3 · ", substring = true) // the rule's text is the server's, in its default language
        list.performScrollToNode(row)
        // The late notes may already show as list rows, so this count is the baseline and the
        // sheet adds one of each.
        val shown = countOf("Late, first.")
        compose.onNode(row).performClick()
        StandInApp.waitUntil { countOf("Late, first.") == shown + 1 && countOf("Late, second.") == shown + 1 }

        // A restart keeps all terms.
        StandInApp.closeLaunched()
        // A fresh launch builds a new view model, so a selected chip can only come from what the
        // app stored.
        val restarted = StandInApp.viewModel(StandInApp.launch())
        StandInApp.waitUntil { restarted.flow == AppFlow.PARENT_STUDENT && !restarted.studentUiState.isLoading }
        compose.onNodeWithText("All terms").assertIsSelected()
    }

    @Test
    fun anOfficeTapShowsAtTheNextRefreshAndAPastDayShowsItsOwn() {
        val student = newStudent("260702", "QA Taps")
        val yesterday = school.today().minusDays(1)
        // This tap is dated yesterday at 07:41, so today's feed starts empty.
        StandInApp.office("card-taps", """{"student_number": "260702", "kind": "in", "at": "${yesterday}T07:41", "reader": "Side gate, yesterday"}""")
        compose.openPortal(student)
        compose.await("No card taps today.")

        // This tap has no time, yet it appears in today's feed: it is taken as happening now.
        StandInApp.office("card-taps", """{"student_number": "260702", "kind": "out", "reader": "Side gate, today"}""")
        // Moving one second past the minute makes sure the refresh timer has fired, not just
        // reached its time.
        compose.mainClock.advanceTimeBy(61_000) // the feed refreshes each minute
        compose.await("Side gate, today")
        // The tap's kind is out, which the feed shows as Left.
        compose.onNodeWithText("Left").assertExists()

        compose.onNodeWithText("Earlier days").performClick()
        compose.await("Card taps on $yesterday")
        compose.await("Side gate, yesterday")
        compose.onNodeWithText("07:41").assertExists()
        // Two days back there are no taps, so the day view shows its empty message.
        compose.onNodeWithText("Previous day").performClick()
        compose.await("Card taps on ${yesterday.minusDays(1)}")
        compose.await("No card taps on this day.")
    }
}
