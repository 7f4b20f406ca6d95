package hk.edu.alrolio.adminplatform

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import hk.edu.alrolio.adminplatform.data.SessionStore
import hk.edu.alrolio.adminplatform.data.StoredParentSession
import hk.edu.alrolio.adminplatform.data.TtcRepository
import hk.edu.alrolio.adminplatform.data.network.ApiException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppViewModel(
    application: Application,
    private val repository: TtcRepository,
    private val sessionStore: SessionStore,
    private val otpResendCooldownDurationSeconds: Int,
) : AndroidViewModel(application) {
    private var parentAccessToken: String = ""
    private var studentAccessToken: String = ""
    private var otpResendCooldownJob: Job? = null

    fun verifyOtp() {
        viewModelScope.launch {
            // Keep only digits and at most six, then write the cleaned value back to the field;
            // for example "12 34-567" becomes "123456". Anything shorter than six digits stops
            // here with no request and no error.
            val otp = otpUiState.otp.filter(Char::isDigit).take(6)
            otpUiState = otpUiState.copy(otp = otp)

            if (otp.length != 6) {
                return@launch
            }

            otpUiState = otpUiState.copy(isLoading = true, errorMessage = null)

            try {
                val response = repository.verifyOtp(
                    challengeId = otpUiState.challengeId,
                    otp = otp,
                )
                // A missing or blank token leaves the stored sessions and the current role
                // unchanged.
                val accessToken = response.accessToken.orEmpty().trim()
                if (accessToken.isBlank()) {
                    otpUiState = otpUiState.copy(errorMessage = "Invalid login response.")
                    return@launch
                }

                val studentNumber = loginUiState.studentNumber.trim()
                parentAccessToken = accessToken
                // Replace any stored session for the same student or token with the new one
                val nextSessions = parentSessions
                    .filter { session ->
                        session.studentNumber != studentNumber && session.token != accessToken
                    }
                    .plus(StoredParentSession(studentNumber = studentNumber, token = accessToken))
                parentSessions = nextSessions
                // The session list is saved before the active student number, so the active number
                // points at an entry that was already written.
                sessionStore.saveParentSessions(parentSessions)
                sessionStore.saveActiveParentStudentNumber(studentNumber)
                selectedRole = UserRole.PARENT
                registerCurrentAppDeviceIfPossible(force = true)
                loadStudentData(showLoading = true)
            } catch (e: ApiException) {
                // An expired or invalid challenge requests a new code instead of showing the
                // server error.
                if (shouldAutoRefreshOtpChallenge(e)) {
                    refreshOtpChallengeAfterExpiry()
                    return@launch
                }
                otpUiState = otpUiState.copy(errorMessage = e.toUserMessage())
            } catch (e: Throwable) {
                otpUiState = otpUiState.copy(errorMessage = e.toUserMessage())
            } finally {
                // Runs on every exit, including the early returns for a blank token and for a
                // refreshed challenge, so the loading flag is always cleared.
                otpUiState = otpUiState.copy(isLoading = false)
            }
        }
    }

    private fun shouldAutoRefreshOtpChallenge(error: ApiException): Boolean {
        if (error.kind != ApiException.Kind.SERVER) {
            return false
        }
        // Matching ignores case and applies only to SERVER errors, so network failures never
        // trigger a new code request.
        val message = error.message.lowercase()
        return message.contains("challenge expired") ||
            message.contains("challenge_expired") ||
            (message.contains("challenge") && message.contains("invalid"))
    }

    private suspend fun refreshOtpChallengeAfterExpiry() {
        val studentNumber = loginUiState.studentNumber.filter(Char::isDigit)
        val email = loginUiState.email.trim()
        val phone = loginUiState.phone.filter(Char::isDigit)
        try {
            val response = repository.requestOtp(
                studentNumber = studentNumber,
                otpChannel = loginUiState.otpChannel.apiValue,
                email = email.takeIf { loginUiState.otpChannel == ParentOtpChannel.EMAIL },
                phone = phone.takeIf { loginUiState.otpChannel == ParentOtpChannel.WHATSAPP },
                language = language.raw,
            )
            val challengeId = response.challengeId
            val maskedPhone = response.maskedPhone.orEmpty().ifBlank {
                maskPhone(phone)
            }
            // The label falls back from recipientLabel to maskedEmail to maskedPhone and may still
            // end up empty.
            val recipientLabel = response.recipientLabel.orEmpty().ifBlank {
                response.maskedEmail.orEmpty()
            }.ifBlank {
                response.maskedPhone.orEmpty()
            }
            otpUiState = otpUiState.copy(
                otp = "",
                challengeId = challengeId,
                maskedPhone = maskedPhone,
                recipientLabel = recipientLabel,
                errorMessage = if (language == Language.EN) {
                    "Verification refreshed. Please enter the latest OTP."
                } else {
                    "驗證已更新，請輸入最新驗證碼。"
                },
            )
            startOtpResendCooldown(response.resendCooldownSeconds)
        } catch (e: Throwable) {
            otpUiState = otpUiState.copy(errorMessage = e.toUserMessage())
        }
    }

    private fun startOtpResendCooldown(serverSeconds: Int?) {
        // Cancelling first keeps two countdowns from decrementing the same counter.
        otpResendCooldownJob?.cancel()
        // Server values are clamped to 1..600, so 0 becomes 1 and 900 becomes 600. Null uses the
        // configured default unclamped.
        val cooldown = serverSeconds?.coerceIn(1, 600) ?: otpResendCooldownDurationSeconds
        otpUiState = otpUiState.copy(resendCooldownSeconds = cooldown)
        otpResendCooldownJob = viewModelScope.launch {
            while (otpUiState.resendCooldownSeconds > 0) {
                delay(1_000L)
                otpUiState = otpUiState.copy(
                    resendCooldownSeconds = (otpUiState.resendCooldownSeconds - 1).coerceAtLeast(0),
                )
            }
            otpResendCooldownJob = null
        }
    }

    private fun clearOtpResendCooldown() {
        otpResendCooldownJob?.cancel()
        otpResendCooldownJob = null
        otpUiState = otpUiState.copy(resendCooldownSeconds = 0)
    }

    private val currentStudentAccessToken: String
        get() {
            // Any role other than PARENT or STUDENT yields an empty token.
            return when (selectedRole) {
                UserRole.PARENT -> parentAccessToken
                UserRole.STUDENT -> studentAccessToken
                else -> ""
            }
        }

    private val currentStudentLoginFlow: AppFlow
        get() {
            return if (selectedRole == UserRole.STUDENT) {
                AppFlow.STUDENT_LOGIN
            } else {
                AppFlow.PARENT_LOGIN
            }
        }
}
