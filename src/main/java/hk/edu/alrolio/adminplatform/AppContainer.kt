/*
 * Builds the app's shared data-layer objects once. It passes the same AuthTokenHolder to the
 * network service and the repository, so both share one token state.
 */
package hk.edu.alrolio.adminplatform

import android.content.Context
import hk.edu.alrolio.adminplatform.data.SessionStore
import hk.edu.alrolio.adminplatform.data.TtcRepository
import hk.edu.alrolio.adminplatform.data.network.ApiClient
import hk.edu.alrolio.adminplatform.data.network.AuthTokenHolder
import hk.edu.alrolio.adminplatform.data.network.NetworkModule

class AppContainer(context: Context) {
    /**
     * Keeps the application context rather than the caller's, so the container never holds a
     * short-lived component.
     */
    private val appContext = context.applicationContext

    val sessionStore = SessionStore(appContext)
    val authTokenHolder = AuthTokenHolder()
    val apiClient = ApiClient(NetworkModule.createApiService(authTokenHolder))
    val repository = TtcRepository(apiClient, authTokenHolder)
}
