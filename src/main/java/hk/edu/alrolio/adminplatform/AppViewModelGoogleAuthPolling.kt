package hk.edu.alrolio.adminplatform

import hk.edu.alrolio.adminplatform.data.network.ApiException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

private suspend fun AppViewModel.pollBrowserGoogleAuth(immediate: Boolean) {
    if (!immediate) {
        delay(1_500)
    }
    while (true) {
        // Re-read on each pass, so clearing the attempt elsewhere ends polling.
        val attempt = pendingBrowserGoogleAuth ?: return
        // Expiry is checked before every request, including network-error retries, so those
        // retries stop at expiresAtMillis.
        if (System.currentTimeMillis() >= attempt.expiresAtMillis) {
            updateGoogleLoginState(
                attempt.role,
                false,
                false,
                if (language == Language.ZH) "瀏覽器登入已逾時，請重新開始。" else "Browser sign-in expired. Please start again.",
                null,
            )
            pendingBrowserGoogleAuth = null
            sessionStore.clearBrowserGoogleAuth()
            return
        }
        try {
            val result = repository.exchangeBrowserGoogleAuth(
                attemptId = attempt.attemptId,
                pollToken = attempt.pollToken,
            )
            // A missing or blank status is treated like "pending".
            when (result.status?.trim()?.lowercase()) {
                null, "", "pending" -> {
                    delay(2_000)
                    continue
                }
                "complete" -> {
                    val idToken = result.googleIdToken.orEmpty().trim()
                    if (idToken.isEmpty()) {
                        // Lands in the Throwable catch below, which drops the attempt and shows
                        // this message.
                        error("Google ID token is missing.")
                    }
                    // The attempt is dropped before sign-in starts, whatever the sign-in outcome.
                    pendingBrowserGoogleAuth = null
                    sessionStore.clearBrowserGoogleAuth()
                    updateGoogleLoginState(
                        attempt.role,
                        true,
                        false,
                        null,
                        if (language == Language.ZH) "正在驗證學校帳戶…" else "Verifying school account…",
                    )
                    if (attempt.role == UserRole.TEACHER) {
                        signInTeacherWithGoogleIdToken(idToken)
                    } else {
                        signInStudentWithGoogleIdToken(idToken)
                    }
                    return
                }
                else -> error(result.message ?: "Browser Google sign-in failed.")
            }
        } catch (error: CancellationException) {
            // Rethrow so cancellation is not caught below and reported as a sign-in failure.
            throw error
        } catch (error: ApiException) {
            // Network errors keep the attempt and retry every 2.5 s until it expires; other API
            // errors end it.
            if (error.kind == ApiException.Kind.NETWORK) {
                delay(2_500)
                continue
            }
            pendingBrowserGoogleAuth = null
            sessionStore.clearBrowserGoogleAuth()
            updateGoogleLoginState(
                attempt.role,
                false,
                false,
                error.toUserMessage(),
                null,
            )
            return
        } catch (error: Throwable) {
            pendingBrowserGoogleAuth = null
            sessionStore.clearBrowserGoogleAuth()
            updateGoogleLoginState(
                attempt.role,
                false,
                false,
                error.toUserMessage(),
                null,
            )
            return
        }
    }
}
