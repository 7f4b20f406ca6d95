/*
 * Gives tests one StubServer per JVM, plus the app's repository and session store. Its sign-in
 * helpers go through the same repository calls the login screens use, so every stored token is one
 * the server issued. The office helpers call the server's _office endpoints over plain HTTP to act
 * as the school or devices would outside the app. The main looper runs only when waitUntil or
 * closeLaunched idles it, so tests observe asynchronous app work by polling.
 */
package hk.edu.alrolio.adminplatform

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import hk.edu.alrolio.adminplatform.data.SessionStore
import hk.edu.alrolio.adminplatform.data.StoredParentSession
import hk.edu.alrolio.adminplatform.data.TtcRepository
import hk.edu.alrolio.adminplatform.stubs.AndroidKeyStoreStandIn
import hk.edu.alrolio.adminplatform.stubs.StubServer
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * Shared setup for tests that run the app from MainActivity against the stand-in server: call
 * [start] before the Application is created (in @BeforeClass), store a session the way the app
 * does after signing in, then [launch].
 */
object StandInApp {
    /** One stand-in server per JVM, started on first use. */
    val server: StubServer by lazy { StubServer().start(0) }

    /** Installs the keystore stand-in and points the app's setting at the stand-in server. */
    fun start() {
        AndroidKeyStoreStandIn.install()
        // The app reads this system property for its server URL, and reading server.baseUrl here
        // is what first starts the lazy server.
        System.setProperty(AppConfig.SERVER_URL_PROPERTY, server.baseUrl)
    }

    /**
     * These are getters, not stored values, so each access reaches the current Application's
     * container.
     */
    val app: TTCApplication get() = ApplicationProvider.getApplicationContext()
    val repository: TtcRepository get() = app.appContainer.repository
    val sessionStore: SessionStore get() = app.appContainer.sessionStore

    /** GET on the stand-in server (office calls, the sign-in page); redirects are not followed. */
    fun get(url: String): String {
        // A relative path is joined to baseUrl, and a full URL, such as an authorization URL, is
        // used as given.
        val connection = URL(if (url.startsWith("http")) url else server.baseUrl + url).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        // errorStream is null unless the status was an error, so the body is read for any status;
        // unlike the POST form, this one checks no status.
        return (connection.errorStream ?: connection.inputStream).bufferedReader().use { it.readText() }
    }

    /**
     * Parses the GET body and throws if it is not a JSON object.
     */
    fun office(path: String): JsonObject = JsonParser.parseString(get("_office/$path")).asJsonObject

    /** What the office does outside the app: a POST with a JSON body; fails unless the server answers 200. */
    fun office(path: String, json: String): JsonObject {
        val connection = URL(server.baseUrl + "_office/" + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(json.toByteArray()) }
        val body = (connection.errorStream ?: connection.inputStream).bufferedReader().use { it.readText() }
        // The body becomes the failure message, so a refused office call shows the server's
        // reason.
        check(connection.responseCode == 200) { body }
        return JsonParser.parseString(body).asJsonObject
    }

    /** Signs a parent in with the one-time code sent to [email], as the login screens do. */
    fun parentToken(studentNumber: String, email: String): String = runBlocking {
        val challenge = repository.requestOtp(studentNumber, "email", email, null, "en")
        // The code is read back from the office's otp endpoint for that contact.
        val code = office("otp?contact=$email")["code"].asString
        // The !! throws if verification returns no access token.
        repository.verifyOtp(challenge.challengeId, code).accessToken!!
    }

    /** Signs a student or teacher in through a browser attempt on the stand-in's sign-in page. */
    fun googleToken(role: UserRole, email: String): String = runBlocking {
        // The role's lowercase name selects the kind of sign-in, and the attempt carries the
        // authorization URL and the poll credentials.
        val attempt = repository.startBrowserGoogleAuth(role.name.lowercase(), "en", "test")
        get("${attempt.authorizationUrl}?account=$email")
        // The GET with an account query completes the attempt on the sign-in page, after which the
        // exchange yields an ID token for that account.
        val idToken = repository.exchangeBrowserGoogleAuth(attempt.attemptId!!, attempt.pollToken!!).googleIdToken!!
        // Only TEACHER goes through teacherAuthGoogle; every other role goes through
        // studentAuthGoogle.
        if (role == UserRole.TEACHER) repository.teacherAuthGoogle(idToken, "en", "test").accessToken!!
        else repository.studentAuthGoogle(idToken, "en", "test").accessToken!!
    }

    fun storeParent(studentNumber: String, email: String) {
        // Replaces the stored parent list with this one session and makes its student the active
        // one, which is the state the app resumes at launch.
        sessionStore.saveParentSessions(listOf(StoredParentSession(studentNumber, parentToken(studentNumber, email))))
        sessionStore.saveActiveParentStudentNumber(studentNumber)
    }

    /**
     * Every scenario that launch creates is kept here so that closeLaunched can finish it.
     */
    private val launched = mutableListOf<ActivityScenario<MainActivity>>()

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { launched += it }

    /**
     * Finishes the apps a test launched and left open (from its @After): one left running keeps its
     * composition busy, and the next test's compose rule then never sees the app idle.
     */
    fun closeLaunched() {
        // runCatching stops one failing scenario, such as one a test already closed, from keeping
        // the rest open.
        launched.forEach { scenario -> runCatching { scenario.onActivity { it.finish() } } }
        launched.clear()
        // Idling the main looper lets the finish calls take effect before the next test starts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun viewModel(scenario: ActivityScenario<MainActivity>): AppViewModel {
        lateinit var viewModel: AppViewModel
        // onActivity runs its block before returning, so the lateinit is set by the time it is
        // read.
        scenario.onActivity { viewModel = ViewModelProvider(it)[AppViewModel::class.java] }
        return viewModel
    }

    /** Runs the main looper until [condition] holds (the app's calls answer on other threads). */
    fun waitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        // The deadline is checked only after the condition fails, so a condition that already
        // holds returns even with a zero timeout.
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            // Idling runs posted main-thread work, such as state updates from finished calls,
            // before each check.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            // The short sleep gives background threads time to post their results before the next
            // idle.
            Thread.sleep(10)
        }
    }
}
