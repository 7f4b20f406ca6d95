/*
 * Immutable state for a six-digit code entry screen.
 */
package hk.edu.alrolio.adminplatform

data class OtpUiState(
    val otp: String = "",
    val challengeId: String = "",
    val maskedPhone: String = "",
    val recipientLabel: String = "",
    val resendCooldownSeconds: Int = 0,
    val isLoading: Boolean = false,
    val errorMessage: String? = null
) {
    /**
     * Both actions are disabled while loading; resend waits until the cooldown reaches zero.
     */
    val canVerify: Boolean get() = otp.length == 6 && !isLoading
    val canResend: Boolean get() = resendCooldownSeconds <= 0 && !isLoading
}
