/*
 * Gson-mapped request body carrying a Google ID token, locale and app version under snake_case
 * JSON keys.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class GoogleAuthRequest(
    @SerializedName("google_id_token")
    val googleIdToken: String,
    @SerializedName("locale")
    val locale: String,
    @SerializedName("app_version")
    val appVersion: String
)
