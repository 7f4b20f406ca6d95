/*
 * UI tests of the parent portal's ECA tab, covering the enrolment limit and time clashes, the
 * exemption declaration dialog with its proof file and signature, and the FPS payment dialog. Each
 * test makes a student of its own and opens the portal with openEca, which waits until the ECA
 * state is loaded. tapWhenSettled waits until no ECA load or action is running before the next
 * tap. Results are checked on screen and in the school's enrolment, exemption and payment lists,
 * read under the school lock.
 */
package hk.edu.alrolio.adminplatform.ui

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.AnnotatedString
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import hk.edu.alrolio.adminplatform.AppViewModel
import hk.edu.alrolio.adminplatform.StandInApp
import hk.edu.alrolio.adminplatform.stubs.Enrol
import hk.edu.alrolio.adminplatform.stubs.Student
import hk.edu.alrolio.adminplatform.stubs.meetings
import hk.edu.alrolio.adminplatform.stubs.paymentJson
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** Jobs 9 and 10: the ECA tab of the parent portal, enrolment, the exemption declaration and payment. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class PortalEcaTest {
    companion object {
        @BeforeClass @JvmStatic
        fun standIn() = StandInApp.start()
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun closeApp() = StandInApp.closeLaunched()

    /** The parent's portal on the ECA tab, once the overview shows. */
    private fun openEca(student: Student): AppViewModel {
        val viewModel = compose.openPortal(student)
        compose.await("ECA")
        compose.onNodeWithText("ECA").performClick()
        compose.await("Extra-curricular activities")
        // The tab's heading can show before its data, so the wait is on the view model: ecaState
        // set and no load running.
        StandInApp.waitUntil { viewModel.studentUiState.ecaState != null && !viewModel.studentUiState.isEcaLoading }
        return viewModel
    }

    /** Taps [text] once the reload after the last action is in: one landing later clears the next action's message. */
    private fun tapWhenSettled(viewModel: AppViewModel, text: String) {
        // Both flags must be clear, because the reload that ends one action would clear the
        // message of an action started before it lands.
        StandInApp.waitUntil { viewModel.studentUiState.run { !isEcaLoading && !isEcaActionLoading } }
        compose.onNodeWithText(text).performClick()
    }

    /**
     * Gives (eca id, forced) pairs in the order they sit in school.enrolments, and the comparisons
     * below depend on that order.
     */
    private fun enrolled(student: Student) = synchronized(school) { school.enrolments.filter { it.student == student.id }.map { it.eca to it.forced } }

    @Test
    fun enrolAClashForcedPastTheLimitAndWithdraw() {
        val student = newStudent("260703", "QA Enrol")
        val viewModel = openEca(student)
        // The student is in form 1, so the S.1 music rule applies, and the limit is 3 ECAs.
        compose.await("Enrolled: 0 / 3")
        compose.await("S.1 rule: S.1 students must join at least one music ECA (M*). · Not yet fulfilled")

        tapWhenSettled(viewModel, "Enrol Choir")
        compose.await("Enrolled in Choir.")
        compose.await("Enrolled: 1 / 3")
        tapWhenSettled(viewModel, "Enrol Basketball Team")
        compose.await("Time clash detected on: MON. You can still proceed if needed.")
        // A clash saves nothing until the user confirms. Once confirmed, the enrolment is stored
        // with forced set, as the pair (3, true) below shows.
        compose.onNodeWithText("Enrol anyway").performClick()
        compose.await("Enrolled in Basketball Team. Saved with clash override.")
        compose.await("Enrolled: 2 / 3")
        // Choir is eca 1 and Basketball Team is eca 3. Only the clash override set forced.
        assertEquals(listOf(1 to false, 3 to true), enrolled(student))

        tapWhenSettled(viewModel, "Enrol Drama Club")
        compose.await("Enrolled: 3 / 3")
        tapWhenSettled(viewModel, "Enrol Orchestra")
        // A fourth enrolment is refused, and the count stays at 3.
        compose.await("You can enroll in at most 3 ECAs.")

        // Each enrolled row has its own Withdraw, so the one beside Basketball Team is chosen.
        compose.onNode(hasText("Withdraw") and hasAnySibling(hasText("Basketball Team"))).performClick()
        compose.await("Unenrolled from Basketball Team.")
        compose.await("Enrolled: 2 / 3")
        // Withdrawing eca 3 leaves Choir and Drama Club, which is eca 5.
        assertEquals(listOf(1 to false, 5 to false), enrolled(student))
    }

    /**
     * Under Robolectric, a text field in a dialog window lays the dialog out again on every frame, so
     * the compose rule never sees the app idle while the declaration dialog is open: the test runs
     * frames on the rule's clock and drives the dialog's window itself (its semantics, SetText, touch).
     */
    @Test
    fun anExemptionDeclaredWithProofAndSignatureEnrolsTheOutsideTraining() {
        val student = newStudent("260704", "QA Exempt")
        openEca(student)
        // With autoAdvance off, the clock moves only through frame(), so nothing waits for an idle
        // state that never comes.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("Enrol External Music / Sports Training").performClick()
        // Moves the clock one frame, then runs the work queued on the main looper, so input and
        // recomposition take effect.
        fun frame() = compose.mainClock.advanceTimeByFrame().also { shadowOf(Looper.getMainLooper()).idle() }
        repeat(5) { frame() }
        val dialog = ShadowDialog.getLatestDialog()
        // The decor view takes touches in window coordinates, the same space as boundsInWindow.
        val window = dialog.window!!.decorView
        // The dialog's content: its DialogLayout, which holds the Compose view of the dialog's window.
        val root = (dialog.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as ViewRootForTest
        // Walks the semantics tree one level at a time until a level has no children, and returns
        // the first node whose text or test tag equals label. first throws if there is none.
        fun node(label: String) = generateSequence(listOf(root.semanticsOwner.rootSemanticsNode)) { it.flatMap(SemanticsNode::children).ifEmpty { null } }.flatten()
            .first { it.config.getOrNull(SemanticsProperties.Text).orEmpty().any { text -> text.text == label } || it.config.getOrNull(SemanticsProperties.TestTag) == label }
        // Builds a single-pointer event at a window position and sends it to the dialog's window,
        // then runs a frame so the UI reacts.
        fun touch(action: Int, at: Offset) = window.dispatchTouchEvent(
            MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, at.x, at.y, 0).apply { source = InputDevice.SOURCE_TOUCHSCREEN },
        ).also { frame() }
        // A tap is a DOWN and an UP at the node's centre, each followed by a frame.
        fun tap(label: String) = node(label).boundsInWindow.center.let { touch(MotionEvent.ACTION_DOWN, it); touch(MotionEvent.ACTION_UP, it) }

        mapOf("Training activity" to "Piano, grade 8", "Institute / organisation" to "City Music School", "Instructor / coach" to "Ms Lau", "Parent / guardian name" to "QA Parent")
            .forEach { (label, value) -> node(label).config[SemanticsActions.SetText].action!!(AnnotatedString(value)); frame() }
        tap("Group")
        // The picker is started for a result from the hosting activity and waits there for an
        // answer.
        tap("Choose proof file")
        val proof = File(StandInApp.app.cacheDir, "grade8.pdf").apply { writeText("%PDF-1.4 grade 8") }
        // The dialog's context may be wrapped, so baseContext is followed until an Activity turns
        // up: the one that started the picker.
        val activity = generateSequence(dialog.context) { (it as? ContextWrapper)?.baseContext }.filterIsInstance<Activity>().first()
        // Answers the pending picker request with RESULT_OK and the file's Uri, as a picker app
        // would.
        shadowOf(activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(proof))) }
        frame()
        node("grade8.pdf") // the picked file, copied, names the button
        val pad = node("eca-signature").boundsInWindow
        // The stroke starts 20 px right of the pad's left-centre.
        touch(MotionEvent.ACTION_DOWN, pad.centerLeft + Offset(20f, 0f))
        (1..10).forEach { touch(MotionEvent.ACTION_MOVE, pad.centerLeft + Offset(20f + it * 20f, it * 3f)) }
        touch(MotionEvent.ACTION_UP, pad.centerLeft + Offset(220f, 30f))
        tap("Submit and enrol")
        // Each check runs a frame, because the clock no longer advances by itself.
        StandInApp.waitUntil { frame(); !dialog.isShowing } // sent and enrolled, the dialog closes
        // With the dialog gone, the rule gets its clock back, so await can idle again.
        compose.mainClock.autoAdvance = true
        compose.await("Enrolled in External Music / Sports Training.")
        compose.await("Enrolled: 1 / 3")

        val declaration = synchronized(school) { school.exemptions.getValue(student.id) }
        // The Group choice is stored as "group". The other fields keep the text typed in.
        assertEquals(listOf("Piano, grade 8", "group", "QA Parent"), listOf("training_activity", "training_mode", "parent_guardian_name").map { declaration.fields[it] })
        assertEquals("eca-proof-grade8.pdf", declaration.proof.filename)
        // Eca 7 is enrolled, not forced.
        assertEquals(listOf(7 to false), enrolled(student))
    }

    /** What a phone's camera reads off the payment dialog: the QR code drawn in its window. */
    private fun scannedQrCode(): String {
        // Needs native graphics so that draw paints real pixels.
        val view = ShadowDialog.getLatestDialog().window!!.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        // Copies the bitmap row by row, with a stride of one view width.
        val pixels = IntArray(view.width * view.height).also { bitmap.getPixels(it, 0, view.width, 0, 0, view.width, view.height) }
        // ZXing binarises the luminance and decodes. decode throws if no QR code is found.
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(view.width, view.height, pixels)))).text
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the dialog is drawn for its QR code to be read
    fun anFpsPaymentRenewedThenPaidAtTheOfficeShowsPaidAndTheSchedule() {
        val student = newStudent("260705", "QA Payer")
        // Eca 1 is enrolled directly before the app loads, so the fee is outstanding from the
        // start.
        synchronized(school) { school.enrolments += Enrol(school.nextId(), student.id, 1, false, false, school.now()) }
        val viewModel = openEca(student)
        compose.await("Outstanding: $300.00")
        compose.onNodeWithText("Pay now (FPS)").performClick()
        compose.await("ECA payment")
        compose.await("Amount due: $300.00")
        // A lambda, so each call reads the current payments under the lock.
        val payments = { synchronized(school) { school.payments.filter { it.student == student.id } } }
        // The reference is the pending payment's id. single() fails if opening the dialog made
        // more than one payment.
        compose.await("Reference: ECA-${payments().single().id}")
        // The code drawn on screen must match the qr_code that paymentJson gives for that payment.
        assertEquals(paymentJson(payments().single())["qr_code"], scannedQrCode())
        compose.onNodeWithText("Check status").performClick()
        // Still pending, the payment leaves the dialog open.
        compose.await("The payment has not been received yet.")

        compose.onNodeWithText("New payment code").performClick()
        // A new code cancels the old payment and adds a pending one, in that order.
        StandInApp.waitUntil { payments().map { it.status } == listOf("cancelled", "pending") }
        val renewed = payments().last()
        compose.await("Reference: ECA-${renewed.id}")
        assertEquals(paymentJson(renewed)["qr_code"], scannedQrCode())

        // The bank app opens the gateway's link.
        tapWhenSettled(viewModel, "Pay in bank app") // landing later, the new code would reopen the dialog
        val link = "https://fps.uathktmerchantservices.com/web/fpsa2a/getPaymentDetails?token=${renewed.appToAppToken}"
        // The link is opened as an activity through the application, and it carries the renewed
        // payment's appToAppToken.
        assertEquals(link, shadowOf(StandInApp.app).nextStartedActivity.dataString)
        // The office marks the student's payment paid, so the next status check finds it.
        StandInApp.office("payments/paid", """{"student_number": "260705"}""")
        compose.onNodeWithText("Check status").performClick()
        compose.await("Outstanding: $0.00")
        StandInApp.waitUntil { compose.onAllNodesWithText("ECA payment").fetchSemanticsNodes().isEmpty() } // paid, the dialog closes
        // The cancelled payment stays cancelled. Only the renewed one is paid.
        assertEquals(listOf("cancelled", "paid"), payments().map { it.status })

        // Paid, the schedule opens: it shows from the next refresh.
        compose.onNodeWithContentDescription("Refresh").performClick()
        // The first meeting date of eca 1, as school.meetings gives it, followed by its day and
        // time.
        val first = synchronized(school) { school.meetings(school.ecas.first { it.id == 1 }).first() }
        compose.await("$first MON 15:45–17:15")
    }
}
