package hk.edu.alrolio.adminplatform.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import hk.edu.alrolio.adminplatform.MainActivity
import hk.edu.alrolio.adminplatform.StandInApp
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 22: the teacher's summons, and a new one with the meeting time and venue it must have. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class TeacherSummonTest {
    companion object {
        @BeforeClass @JvmStatic
        fun standIn() = StandInApp.start()
    }

    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * RuleChain runs the outer rule first, so SignedInTeacher.starting saves the token before the
     * compose rule launches MainActivity.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(SignedInTeacher()).around(compose)

    @Test
    fun listAndCreate() {
        compose.startInEnglish()
        compose.navigateTo("Summons")
        compose.waitForText("Staff Room", substring = true)
        compose.onNodeWithText("Staff Room", substring = true).performClick()
        compose.waitForText("Please bring your English workbook.")
        compose.onNodeWithText("1A / 3 / CHAN Siu Ming").performClick()
        compose.awaitPhoto(school.studentByNumber("240103")!!) // the preview's photo
        compose.onNodeWithText("Close").performClick()

        compose.onNodeWithContentDescription("New summon").performClick()
        compose.waitForText("Send summon")
        compose.onNodeWithText("Search name, class or number").performTextInput("240112")
        compose.onNodeWithContentDescription("Search").performClick()
        compose.waitForText("WONG Ka Yan")
        compose.onNodeWithText("WONG Ka Yan").performClick()
        compose.waitForText("1 selected")
        // The second of the two school days counted from today. Its chip is matched by substring
        // because the label holds more than the date.
        val day = school.schoolDays(school.today(), 2)[1].toString()
        compose.onNodeWithText(day, substring = true).performClick()
        compose.onNodeWithText("Recess").performClick()
        // Two "Other" options show at once: index 0 belongs to the meeting time and index 1 to the
        // venue, as the later clicks rely on.
        compose.onAllNodesWithText("Other")[0].performClick()
        compose.onNodeWithText("Staff Room").performClick()
        compose.onNodeWithText("Please come to see me.").performClick()

        // Each send fails on the first empty "Other" field, so the meeting-time message comes
        // first and the venue message second. Only the third send goes through.
        compose.onNodeWithText("Send summon").performClick()
        compose.waitForText("Please enter the meeting time.")
        compose.onNodeWithText("Other meeting time").performTextInput("12:40")
        compose.onAllNodesWithText("Other")[1].performClick()
        compose.onNodeWithText("Send summon").performClick()
        compose.waitForText("Please enter the venue.")
        compose.onNodeWithText("Other venue").performTextInput("Room 101")
        compose.onNodeWithText("Send summon").performClick()

        compose.waitForText("Summon submitted.")
        assertTrue(school.batches.any { it.meeting == "12:40" && it.venueOther == "Room 101" })
    }
}
