/*
 * Gson parses a teacher Google sign-in reply into this. A reply carries either a token with its
 * type, lifetime, identity and permissions, or error and message text. All fields are nullable, so
 * absent keys read as null.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class TeacherGoogleAuthResponse(
    @SerializedName("ok") val ok: Boolean?,
    @SerializedName("token_type") val tokenType: String?,
    @SerializedName("access_token") val accessToken: String?,
    @SerializedName("expires_in") val expiresIn: Long?,
    @SerializedName("teacher") val teacher: TeacherIdentity?,
    @SerializedName("permissions") val permissions: TeacherPermissions?,
    @SerializedName("error") val error: String?,
    @SerializedName("message") val message: String?,
)
