/*
 * Saves one parent session through one SessionStore and reads it back through a second
 * SessionStore on the same application context. This shows that the sessions are kept in storage
 * that outlives the instance.
 */
package hk.edu.alrolio.adminplatform.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import hk.edu.alrolio.adminplatform.stubs.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SessionStoreTest {
    companion object {
        /**
         * The keystore must be in place before any SessionStore is made.
         */
        @BeforeClass @JvmStatic
        fun keystore() = AndroidKeyStoreStandIn.install()
    }

    @Test
    fun parentSessionsSurviveANewStore() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        SessionStore(context).saveParentSessions(listOf(StoredParentSession("s1", "t1", "Chan")))
        assertEquals("t1", SessionStore(context).parentSessions().single().token)
    }
}
