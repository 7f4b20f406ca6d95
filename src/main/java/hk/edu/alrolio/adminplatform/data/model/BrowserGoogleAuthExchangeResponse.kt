/*
 * Gson-mapped exchange reply that may hold a status, a Google ID token, or an error code with a
 * message; each field is nullable.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class BrowserGoogleAuthExchangeResponse(
    @SerializedName("ok") val ok: Boolean?,
    @SerializedName("status") val status: String?,
    @SerializedName("google_id_token") val googleIdToken: String?,
    @SerializedName("error") val error: String?,
    @SerializedName("message") val message: String?,
)
