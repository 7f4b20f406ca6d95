/*
 * Holds the parent login form's input, loading flag and error.
 */
package hk.edu.alrolio.adminplatform

data class LoginUiState(
    val studentNumber: String = "",
    val otpChannel: ParentOtpChannel = ParentOtpChannel.WHATSAPP,
    val email: String = "",
    val phone: String = "",
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
) {
    /**
     * A student number and the contact field for the chosen channel are required, and submitting
     * is blocked while a request is loading.
     */
    val canSubmit: Boolean
        get() = studentNumber.isNotBlank() &&
            when (otpChannel) {
                ParentOtpChannel.EMAIL -> email.isNotBlank()
                ParentOtpChannel.WHATSAPP -> phone.isNotBlank()
            } &&
            !isLoading
}
