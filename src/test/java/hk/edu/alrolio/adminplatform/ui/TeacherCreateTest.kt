/*
 * Walks the teacher's create screen through the rules for sending a conduct record. Submit stays
 * disabled until an item and at least one student are chosen. It is disabled again while an item
 * that needs remarks has none. Students are added in two ways: a search by student number, with a
 * photo preview, and adding everyone in one of the signed-in teacher's teaching groups. After
 * submitting, the test counts the server's records that carry this run's unique remark.
 */
package hk.edu.alrolio.adminplatform.ui

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import hk.edu.alrolio.adminplatform.MainActivity
import hk.edu.alrolio.adminplatform.StandInApp
import hk.edu.alrolio.adminplatform.stubs.SUBJECTS
import hk.edu.alrolio.adminplatform.stubs.teachingGroups
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 20: a conduct record for several students at once, and the checks before it can be sent. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class TeacherCreateTest {
    companion object {
        @BeforeClass @JvmStatic
        fun standIn() = StandInApp.start()
    }

    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(SignedInTeacher()).around(compose)

    @Test
    fun createForSearchedAndGroupStudents() {
        compose.startInEnglish()
        compose.navigateTo("Create")
        compose.waitForText("Fighting")
        val submit = compose.onNodeWithText("Submit")
        // Nothing is chosen yet, so Submit starts disabled.
        submit.assertIsNotEnabled()

        // An item without a student can't be sent.
        compose.onAllNodesWithText("Late for school").onFirst().performClick()
        submit.assertIsNotEnabled()

        compose.onNodeWithText("Search name, class or number").performTextInput("240103")
        compose.onNodeWithContentDescription("Search").performClick()
        compose.waitForText("CHAN Siu Ming")
        compose.onNodeWithContentDescription("Photo").performClick()
        compose.awaitPhoto(school.studentByNumber("240103")!!) // the preview's photo
        compose.onNodeWithText("Close").performClick()
        compose.onNodeWithText("CHAN Siu Ming").performClick()
        // Done closes the picker, and the count text confirms that one student is selected.
        compose.onNodeWithText("Done").performClick()
        compose.waitForText("1 selected")
        submit.assertIsEnabled()

        // An item that needs a remark can't be sent without one.
        compose.onNodeWithText("Serious misconduct").performClick()
        compose.onNodeWithText("Fighting").performClick()
        submit.assertIsNotEnabled()
        // nanoTime makes the remark unique to this run, so the final count ignores records left by
        // earlier runs.
        val remark = "Fought at the canteen ${System.nanoTime()}."
        compose.onNodeWithText("Remarks (required)").performTextInput(remark)
        submit.assertIsEnabled()

        val ctm = school.teachers.first { it.code == "CTM" }
        // The group's label joins the subject's display name, the first element of its SUBJECTS
        // entry, with the class code in brackets.
        val (classcode, subject) = school.teachingGroups(ctm).first { it.first == "1A" }
        compose.onNodeWithText("${SUBJECTS.getValue(subject).first} ($classcode)").performClick()
        compose.waitForText("Add all")
        compose.onNodeWithText("Add all").performClick()
        compose.onNodeWithText("Done").performClick()
        // The count must reach 2 once the group's students join the searched student.
        compose.waitForText("2 selected")

        submit.performClick()
        compose.waitForText("Created 2 record(s).")
        compose.waitForText(remark)
        // Expects one record per selected student: two students give two records with this remark.
        assertEquals(2, school.records.count { it.remarks == remark })
    }
}
