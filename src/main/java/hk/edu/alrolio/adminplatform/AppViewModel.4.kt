package hk.edu.alrolio.adminplatform

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import hk.edu.alrolio.adminplatform.data.TtcRepository
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = TtcRepository()

    fun submitParentLogin() {
        viewModelScope.launch {
            // Phone and student number are reduced to digits before validation, so "12-34 5" is
            // sent as "12345".
            val studentNumber = loginUiState.studentNumber.filter(Char::isDigit)
            val email = loginUiState.email.trim()
            val phone = loginUiState.phone.filter(Char::isDigit)
            // The digit-only values are written back so the fields show exactly what will be sent.
            setLoginUiState(
                loginUiState.copy(
                    studentNumber = studentNumber,
                    phone = phone
                )
            )
            val contactInvalid = when (loginUiState.otpChannel) {
                ParentOtpChannel.EMAIL -> email.isBlank()
                ParentOtpChannel.WHATSAPP -> phone.isBlank()
            }
            // Blank input returns before the submitting flag or any error message is set.
            if (studentNumber.isBlank() || contactInvalid) {
                return@launch
            }
            setLoginUiState(loginUiState.copy(submitting = true, errorMessage = null))
            try {
                // Only the contact for the chosen channel is sent; the other one is null.
                val session = repository.requestOtp(
                    studentNumber = studentNumber,
                    channel = loginUiState.otpChannel.apiValue,
                    email = loginUiState.otpChannel.takeIf { it == ParentOtpChannel.EMAIL }?.let { email },
                    phone = loginUiState.otpChannel.takeIf { it == ParentOtpChannel.WHATSAPP }?.let { phone },
                    language = language.raw
                )
                setOtpUiState(
                    otpUiState.copy(
                        challengeId = session.challengeId,
                        maskedPhone = session.maskedPhone.orEmpty().ifBlank { maskPhone(phone) },
                        // Recipient label falls back to the masked email, then the masked phone, then the local contact
                        maskedEmail = session.recipientLabel.orEmpty()
                            .ifBlank { session.maskedEmail.orEmpty() }
                            .ifBlank { session.maskedPhone.orEmpty() }
                            .ifBlank { if (loginUiState.otpChannel != ParentOtpChannel.EMAIL) maskPhone(phone) else email },
                        code = "",
                        errorMessage = null
                    )
                )
                // The cooldown length comes from the server response on every request.
                startOtpResendCooldown(session.resendCooldownSeconds)
                setFlow(AppFlow.PARENT_OTP)
            } catch (error: Throwable) {
                setLoginUiState(loginUiState.copy(errorMessage = error.toUserMessage()))
            } finally {
                // Runs after success, failure or cancellation; it copies the current state, so the
                // error set above is kept.
                setLoginUiState(loginUiState.copy(submitting = false))
            }
        }
    }

    fun resendOtp() {
        if (!otpUiState.canResend) {
            return
        }
        // The flag is set before the coroutine starts, so it is already visible when this call
        // returns.
        setOtpUiState(otpUiState.copy(resendingOtp = true, errorMessage = null))
        viewModelScope.launch {
            // Reads the login form again, so a resend goes to the same contact as the first
            // request.
            val studentNumber = loginUiState.studentNumber.filter(Char::isDigit)
            val email = loginUiState.email.trim()
            val phone = loginUiState.phone.filter(Char::isDigit)
            try {
                val session = repository.requestOtp(
                    studentNumber = studentNumber,
                    channel = loginUiState.otpChannel.apiValue,
                    email = loginUiState.otpChannel.takeIf { it == ParentOtpChannel.EMAIL }?.let { email },
                    phone = loginUiState.otpChannel.takeIf { it == ParentOtpChannel.WHATSAPP }?.let { phone },
                    language = language.raw
                )
                // The entered code is kept, and unlike login there is no local fallback, so the
                // label can end up blank.
                setOtpUiState(
                    otpUiState.copy(
                        challengeId = session.challengeId,
                        maskedPhone = session.maskedPhone.orEmpty().ifBlank { maskPhone(phone) },
                        // Recipient label falls back to the masked email, then the masked phone
                        maskedEmail = session.recipientLabel.orEmpty()
                            .ifBlank { session.maskedEmail.orEmpty() }
                            .ifBlank { session.maskedPhone.orEmpty() }
                    )
                )
                startOtpResendCooldown(session.resendCooldownSeconds)
            } catch (error: Throwable) {
                // On failure the previous challenge ID stays in place.
                setOtpUiState(otpUiState.copy(errorMessage = error.toUserMessage()))
            } finally {
                setOtpUiState(otpUiState.copy(resendingOtp = false))
            }
        }
    }
}
