/*
 * Wraps the token fetch in runCatching, so exactly one of the success or failure branches runs for
 * each call. Success hands the token to the teacher Google sign-in, and failure sets the teacher
 * login error. runCatching also catches coroutine cancellation, so that case is rethrown before
 * any error is set.
 */
package hk.edu.alrolio.adminplatform.ui

import android.app.Activity
import hk.edu.alrolio.adminplatform.AppViewModel
import hk.edu.alrolio.adminplatform.auth.GoogleIdTokenProvider
import hk.edu.alrolio.adminplatform.auth.NativeGoogleSignInCancelledException
import hk.edu.alrolio.adminplatform.auth.NativeGoogleSignInUnavailableException
import kotlinx.coroutines.CancellationException

/**
 * Fetches a Google ID token through the activity and signs the teacher in with it; any failure
 * becomes the teacher login error instead, but the caller's cancellation passes on.
 */
internal class TeacherGoogleSignInAction(
    private val tokenProvider: GoogleIdTokenProvider,
    private val activity: Activity,
    private val appViewModel: AppViewModel,
) {
    suspend operator fun invoke() {
        val result = runCatching {
            tokenProvider.fetchIdToken(activity)
        }
        result.onSuccess { idToken ->
            appViewModel.signInTeacherWithGoogleIdToken(idToken)
        }
        // A cancelled picker passes null, which clears any earlier error. The unavailable case
        // picks English or Chinese text by the view model's language. Other errors use
        // localizedMessage, which may itself be null.
        result.onFailure { error ->
            when (error) {
                is CancellationException -> throw error
                is NativeGoogleSignInCancelledException ->
                    appViewModel.setTeacherLoginError(null)
                is NativeGoogleSignInUnavailableException ->
                    appViewModel.setTeacherLoginError(
                        tr(
                            appViewModel.language,
                            "Google Sign-In is unavailable on this device.",
                            "此裝置無法使用 Google 登入。",
                        ),
                    )
                else -> appViewModel.setTeacherLoginError(error.localizedMessage)
            }
        }
    }
}
