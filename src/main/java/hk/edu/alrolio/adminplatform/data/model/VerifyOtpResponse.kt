/*
 * Response whose access token is nullable, so it may be absent.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class VerifyOtpResponse(
    @SerializedName("access_token") val accessToken: String?
)
