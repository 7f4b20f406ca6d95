/*
 * Adds a bearer Authorization header from the shared AuthTokenHolder to each outgoing request,
 * unless the token is blank or the request already carries one, and stamps every request with
 * platform and app version headers.
 */
package hk.edu.alrolio.adminplatform.data.network

import okhttp3.Interceptor
import okhttp3.Response

class AuthHeaderInterceptor(
    private val tokenHolder: AuthTokenHolder,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val token = tokenHolder.token()
        val builder = chain.request().newBuilder()
        // An Authorization header already set on the request wins over the stored token.
        val addAuthHeader = !token.isBlank() && chain.request().header("Authorization") == null
        if (addAuthHeader) {
            builder.header("Authorization", "Bearer $token")
        }
        builder
            .header("X-TTCApp-Platform", "android")
            .header("X-TTCApp-Version", "1.3.7")
        return chain.proceed(builder.build())
    }
}
