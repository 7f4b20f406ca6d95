/*
 * Gson-mapped request body asking for a one-time password for a student number over a named
 * channel.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * Email and phone default to null, and clientApp defaults to a fixed string, so callers may omit
 * them.
 */
data class OTPRequest(
    @SerializedName("student_number")
    val studentNumber: String,
    @SerializedName("otp_channel")
    val otpChannel: String,
    @SerializedName("email")
    val email: String? = null,
    @SerializedName("phone")
    val phone: String? = null,
    @SerializedName("lang")
    val lang: String,
    @SerializedName("client_app")
    val clientApp: String = "ttcapp"
)
