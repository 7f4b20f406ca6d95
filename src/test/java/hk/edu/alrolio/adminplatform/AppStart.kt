/*
 * Launches MainActivity once and waits until the view model has left LOADING. It then prints the
 * Compose semantics tree and saves a PNG of the window's decor view. The server URL is set in
 * @BeforeClass because StandInApp.start has to run before the Application is created.
 */
package hk.edu.alrolio.adminplatform

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): runs MainActivity under Robolectric against the stand-in server, prints what
 * the screen shows and saves it to target/screenshots/start.png. Run only when asked for by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    companion object {
        @BeforeClass @JvmStatic
        fun standIn() {
            StandInApp.start()
            println("Stand-in server: ${StandInApp.server.baseUrl}")
        }
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val scenario = StandInApp.launch()
        val viewModel = StandInApp.viewModel(scenario)
        // Any flow other than LOADING ends the wait, so the capture shows whichever screen the
        // stored sessions lead to, which is role choice when nothing is stored.
        StandInApp.waitUntil { viewModel.flow != AppFlow.LOADING }
        compose.waitForIdle()
        println("Screen (${viewModel.flow}):")
        println(compose.onRoot().printToString())
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap takes the laid-out size of the decor view, and the NATIVE graphics mode
            // on the class is what lets view.draw render into it.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The path is relative to the working directory, and mkdirs creates target/screenshots
            // when it is missing.
            val out = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${out.absolutePath}")
        }
    }
}
