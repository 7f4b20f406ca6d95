/*
 * Gson request body sending a role, a locale and an app version, each a required non-null string.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class BrowserGoogleAuthStartRequest(
    @SerializedName("role") val role: String,
    @SerializedName("locale") val locale: String,
    @SerializedName("app_version") val appVersion: String,
)
