/*
 * Request body pairing a challenge id with the OTP that answers it.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class VerifyOtpRequest(
    @SerializedName("challenge_id") val challengeId: String,
    @SerializedName("otp") val otp: String
)
