/*
 * Gson fills this from a reply that starts a browser Google sign-in, carrying attempt and poll
 * tokens, an authorization URL, an expiry, or error text.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class BrowserGoogleAuthStartResponse(
    @SerializedName("ok") val ok: Boolean?,
    @SerializedName("attempt_id") val attemptId: String?,
    @SerializedName("poll_token") val pollToken: String?,
    @SerializedName("authorization_url") val authorizationUrl: String?,
    @SerializedName("expires_in") val expiresIn: Long?,
    @SerializedName("error") val error: String?,
    @SerializedName("message") val message: String?
)
