/*
 * Gson-mapped reply to an OTP request, naming the issued challenge and describing where and how
 * the code was sent.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only challengeId is declared non-null; the channel, masked contacts, recipient label and resend
 * cooldown seconds may all be null.
 */
data class OTPResponse(
    @SerializedName("challenge_id")
    val challengeId: String,
    @SerializedName("otp_channel")
    val otpChannel: String?,
    @SerializedName("masked_phone")
    val maskedPhone: String?,
    @SerializedName("masked_email")
    val maskedEmail: String?,
    @SerializedName("recipient_label")
    val recipientLabel: String?,
    @SerializedName("resend_cooldown_seconds")
    val resendCooldownSeconds: Int?
)
