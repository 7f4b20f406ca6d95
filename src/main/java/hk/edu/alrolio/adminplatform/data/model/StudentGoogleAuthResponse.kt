/*
 * Carries the reply to a student Google sign-in: an ok flag, token type, access token and its
 * expires_in lifetime, the student's details, or error and message text.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class StudentGoogleAuthResponse(
    @SerializedName("ok") val ok: Boolean?,
    @SerializedName("token_type") val tokenType: String?,
    @SerializedName("access_token") val accessToken: String?,
    @SerializedName("expires_in") val expiresIn: Long?,
    @SerializedName("student") val student: StudentInfo?,
    @SerializedName("error") val error: String?,
    @SerializedName("message") val message: String?
)
