/*
 * Runs the repository that AppContainer builds against a MockWebServer and checks how HTTP
 * failures, a dead connection and a 304 reach the caller. Each test starts the server and sets
 * AppConfig.SERVER_URL_PROPERTY to its URL before the container is built. Teardown clears the
 * property before shutting the server down. Responses are queued in the order the calls are made,
 * and takeRequest hands the recorded requests back in that same order.
 */
package hk.edu.alrolio.adminplatform.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import hk.edu.alrolio.adminplatform.AppConfig
import hk.edu.alrolio.adminplatform.AppContainer
import hk.edu.alrolio.adminplatform.data.network.ApiException
import hk.edu.alrolio.adminplatform.stubs.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** How the server's answers reach the repository's callers, through the app's own container. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RepositoryErrorsTest {
    companion object {
        /**
         * Installs AndroidKeyStoreStandIn once for the class, before any test builds a container.
         */
        @BeforeClass @JvmStatic
        fun keystore() = AndroidKeyStoreStandIn.install()
    }

    private val server = MockWebServer()
    private lateinit var repository: TtcRepository

    @Before
    fun start() {
        server.start()
        System.setProperty(AppConfig.SERVER_URL_PROPERTY, server.url("/").toString())
        repository = AppContainer(ApplicationProvider.getApplicationContext()).repository
    }

    @After
    fun stop() {
        System.clearProperty(AppConfig.SERVER_URL_PROPERTY)
        server.shutdown()
    }

    /**
     * Runs the suspend block to completion on the test thread and returns the ApiException it
     * throws. The test fails if the block returns normally or throws any other type.
     */
    private fun failure(block: suspend () -> Unit): ApiException =
        assertThrows(ApiException::class.java) { runBlocking { block() } }

    @Test
    fun errorsReachTheCallerByKind() {
        server.enqueue(MockResponse().setResponseCode(401).setBody("""{"detail": "Token expired."}"""))
        val expired = failure { repository.teacherMe("teacher-token") }
        assertEquals(ApiException.Kind.UNAUTHORIZED, expired.kind)
        // The request carries the token as given, behind the Bearer scheme.
        assertEquals("Bearer teacher-token", server.takeRequest().getHeader("Authorization"))

        server.enqueue(MockResponse().setResponseCode(400).setBody("""{"detail": "Student not found."}"""))
        val refused = failure { repository.requestOtp("1234", "email", "a@b.c", null, "") }
        assertEquals(ApiException.Kind.SERVER, refused.kind)
        assertEquals(400, refused.statusCode)
        // The message combines the status code with the body's detail text, so a 400 with "Student
        // not found." reads "Server error (400): Student not found.".
        assertEquals("Server error (400): Student not found.", refused.message)

        // Once the server is down nothing listens at its URL, so the next call fails to connect
        // and must come back as NETWORK, not SERVER.
        server.shutdown()
        assertEquals(ApiException.Kind.NETWORK, failure { repository.teacherMe("teacher-token") }.kind)
    }

    @Test
    fun unchangedRecordChangesAreNotModified() {
        server.enqueue(MockResponse().setResponseCode(304).setHeader("ETag", "\"v7\""))
        // 41 and the ETag go in as the caller's last known state. A 304 has no body, so latestId
        // and etag come back unchanged and records is empty.
        val result = runBlocking { repository.fetchRecordChanges("parent-token", 41, "", "\"v7\"") }
        assertTrue(result.notModified)
        assertEquals(41L, result.latestId)
        assertEquals("\"v7\"", result.etag)
        assertTrue(result.records.isEmpty())
        assertEquals("\"v7\"", server.takeRequest().getHeader("If-None-Match"))
    }
}
