package hk.edu.alrolio.adminplatform

import kotlinx.coroutines.delay

private suspend fun AppViewModel.runOtpResendCooldown(durationSeconds: Int) {
    repeat(durationSeconds) { elapsed ->
        delay(1000)
        otpUiState = otpUiState.copy(
            resendCooldownSeconds = durationSeconds - 1 - elapsed
        )
    }
    otpResendCooldownJob = null
}
