/*
 * Gson-mapped FPS app-to-app payment payload. Its URL is exposed through validatedPaymentUrl only
 * when it matches the expected host, path and single-token query for its environment; otherwise
 * the getter returns null.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName
import java.net.URI

data class FpsAppToAppPayment(
    @SerializedName("url") val url: String?,
    @SerializedName("callback_url") val callbackUrl: String?,
    @SerializedName("environment") val environment: String?
) {
    val validatedPaymentUrl: String?
        get() {
            // An unknown or null environment returns null before any URL parsing.
            val expectedHost = when (environment) {
                "production" -> "fps.hktmerchantservices.com"
                "uat" -> "fps.uathktmerchantservices.com"
                else -> return null
            }

            // A malformed URL makes URI throw, and runCatching turns that into null.
            return runCatching {
                val uri = URI(url ?: return null)
                val rawQuery = uri.rawQuery.orEmpty()

                url.takeIf {
                    // Comparing rawAuthority exactly means a port or userinfo fails. For example,
                    // "?token=abc" passes, while "?token=" or "?token=abc&x=1" is rejected.
                    uri.scheme == "https" &&
                        uri.rawAuthority == expectedHost &&
                        uri.rawPath == "/web/fpsa2a/getPaymentDetails" &&
                        uri.rawFragment == null &&
                        rawQuery.startsWith("token=") &&
                        rawQuery.length > "token=".length &&
                        '&' !in rawQuery
                }
            }.getOrNull()
        }
}
