package hk.edu.alrolio.adminplatform.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import hk.edu.alrolio.adminplatform.AppViewModel
import hk.edu.alrolio.adminplatform.StandInApp
import hk.edu.alrolio.adminplatform.data.model.EcaExemptionSubmission
import hk.edu.alrolio.adminplatform.stubs.Enrol
import hk.edu.alrolio.adminplatform.stubs.Student
import hk.edu.alrolio.adminplatform.stubs.meetings
import hk.edu.alrolio.adminplatform.stubs.paymentJson
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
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
        StandInApp.waitUntil { viewModel.studentUiState.ecaState != null && !viewModel.studentUiState.isEcaLoading }
        return viewModel
    }

    /** Taps [text] once the reload after the last action is in: one landing later clears the next action's message. */
    private fun tapWhenSettled(viewModel: AppViewModel, text: String) {
        StandInApp.waitUntil { viewModel.studentUiState.run { !isEcaLoading && !isEcaActionLoading } }
        compose.onNodeWithText(text).performClick()
    }

    private fun enrolled(student: Student) = synchronized(school) { school.enrolments.filter { it.student == student.id }.map { it.eca to it.forced } }

    @Test
    fun enrolAClashForcedPastTheLimitAndWithdraw() {
        val student = newStudent("260703", "QA Enrol")
        val viewModel = openEca(student)
        compose.await("Enrolled: 0 / 3")
        compose.await("S.1 rule: S.1 students must join at least one music ECA (M*). · Not yet fulfilled")

        tapWhenSettled(viewModel, "Enrol Choir")
        compose.await("Enrolled in Choir.")
        compose.await("Enrolled: 1 / 3")
        tapWhenSettled(viewModel, "Enrol Basketball Team")
        compose.await("Time clash detected on: MON. You can still proceed if needed.")
        compose.onNodeWithText("Enrol anyway").performClick()
        compose.await("Enrolled in Basketball Team. Saved with clash override.")
        compose.await("Enrolled: 2 / 3")
        assertEquals(listOf(1 to false, 3 to true), enrolled(student))

        tapWhenSettled(viewModel, "Enrol Drama Club")
        compose.await("Enrolled: 3 / 3")
        tapWhenSettled(viewModel, "Enrol Orchestra")
        compose.await("You can enroll in at most 3 ECAs.")

        compose.onNode(hasText("Withdraw") and hasAnySibling(hasText("Basketball Team"))).performClick()
        compose.await("Unenrolled from Basketball Team.")
        compose.await("Enrolled: 2 / 3")
        assertEquals(listOf(1 to false, 5 to false), enrolled(student))
    }

    /**
     * Under Robolectric, a text field in a dialog window lays the dialog out again on every frame, so
     * Compose never goes idle once the declaration dialog opens: the test hands in what the dialog
     * sends once filled in, picked and signed (the view model's submitEcaExemptionAndEnroll, with a
     * proof file and a real PNG signature).
     */
    @Test
    fun anExemptionDeclaredWithProofAndSignatureEnrolsTheOutsideTraining() {
        val student = newStudent("260704", "QA Exempt")
        val viewModel = openEca(student)
        compose.await("Enrol External Music / Sports Training")
        val proof = File(StandInApp.app.cacheDir, "eca-proof-grade8.pdf").apply { writeText("%PDF-1.4 grade 8") }
        val signature = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(60, 20, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val sent = runBlocking {
            viewModel.submitEcaExemptionAndEnroll(7, EcaExemptionSubmission("X01", "Piano, grade 8", "City Music School", "Ms Lau", "individual", "", "QA Parent", proof, "application/pdf", signature))
        }
        assertEquals(true, sent)
        compose.await("Enrolled in External Music / Sports Training.")
        compose.await("Enrolled: 1 / 3")

        val declaration = synchronized(school) { school.exemptions.getValue(student.id) }
        assertEquals("Piano, grade 8" to "eca-proof-grade8.pdf", declaration.fields["training_activity"] to declaration.proof.filename)
        assertEquals(listOf(7 to false), enrolled(student))
    }

    /** What a phone's camera reads off the payment dialog: the QR code drawn in its window. */
    private fun scannedQrCode(): String {
        val view = ShadowDialog.getLatestDialog().window!!.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        val pixels = IntArray(view.width * view.height).also { bitmap.getPixels(it, 0, view.width, 0, 0, view.width, view.height) }
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(view.width, view.height, pixels)))).text
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the dialog is drawn for its QR code to be read
    fun anFpsPaymentRenewedThenPaidAtTheOfficeShowsPaidAndTheSchedule() {
        val student = newStudent("260705", "QA Payer")
        synchronized(school) { school.enrolments += Enrol(school.nextId(), student.id, 1, false, false, school.now()) }
        val viewModel = openEca(student)
        compose.await("Outstanding: $300.00")
        compose.onNodeWithText("Pay now (FPS)").performClick()
        compose.await("ECA payment")
        compose.await("Amount due: $300.00")
        val payments = { synchronized(school) { school.payments.filter { it.student == student.id } } }
        compose.await("Reference: ECA-${payments().single().id}")
        assertEquals(paymentJson(payments().single())["qr_code"], scannedQrCode())
        compose.onNodeWithText("Check status").performClick()
        compose.await("The payment has not been received yet.")

        compose.onNodeWithText("New payment code").performClick()
        StandInApp.waitUntil { payments().map { it.status } == listOf("cancelled", "pending") }
        val renewed = payments().last()
        compose.await("Reference: ECA-${renewed.id}")
        assertEquals(paymentJson(renewed)["qr_code"], scannedQrCode())

        // The bank app opens the gateway's link; back from it, the app checks the status.
        tapWhenSettled(viewModel, "Pay in bank app") // landing later, the new code would reopen the dialog
        val link = "https://fps.uathktmerchantservices.com/web/fpsa2a/getPaymentDetails?token=${renewed.appToAppToken}"
        assertEquals(link, shadowOf(StandInApp.app).nextStartedActivity.dataString)
        StandInApp.office("payments/paid", """{"student_number": "260705"}""")
        StandInApp.launched.single().moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.await("Outstanding: $0.00")
        StandInApp.waitUntil { compose.onAllNodesWithText("ECA payment").fetchSemanticsNodes().isEmpty() } // paid, the dialog closes
        assertEquals(listOf("cancelled", "paid"), payments().map { it.status })

        // Paid, the schedule opens: it shows from the next refresh.
        compose.onNodeWithContentDescription("Refresh").performClick()
        val first = synchronized(school) { school.meetings(school.ecas.first { it.id == 1 }).first() }
        compose.await("$first MON 15:45–17:15")
    }
}
