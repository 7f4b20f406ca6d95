/*
 * Gets a Google ID token on the device through Credential Manager's Sign in with Google option.
 * fetchIdToken first checks Google Play services, then asks for a credential using the given
 * activity. Cancellation becomes NativeGoogleSignInCancelledException, and other request failures
 * become NativeGoogleSignInUnavailableException, so callers can tell a user's cancel apart from a
 * case that offers the browser instead. A credential of the wrong type or a blank token raises
 * IllegalStateException.
 */
package hk.edu.alrolio.adminplatform.auth

import android.app.Activity
import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

class GoogleIdTokenProvider(context: Context) {
    /**
     * The application context is stored instead of the passed one, so keeping this object does not
     * keep an activity alive; the activity is passed on each call to show the picker.
     */
    private val appContext: Context = context.applicationContext
    private val credentialManager = CredentialManager.create(appContext)

    suspend fun fetchIdToken(activity: Activity): String {
        // The check runs before any credential request, so a device without working Play services
        // fails at once with a readable reason.
        val playServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity)
        if (playServicesStatus != ConnectionResult.SUCCESS) {
            throw NativeGoogleSignInUnavailableException(
                "Google Play services is unavailable (${GoogleApiAvailability.getInstance().getErrorString(playServicesStatus)})."
            )
        }

        val signInOption = GetSignInWithGoogleOption.Builder("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
            .build()
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(signInOption)
            .build()
        // The catch order matters: the two specific GetCredentialException subtypes must come
        // before the general one, or they would be handled as generic failures.
        val credentialResponse = try {
            credentialManager.getCredential(context = activity, request = request)
        } catch (error: GetCredentialCancellationException) {
            throw NativeGoogleSignInCancelledException(error)
        } catch (error: NoCredentialException) {
            throw NativeGoogleSignInUnavailableException(
                "The Google account picker is unavailable. You can continue in your browser.",
                error
            )
        } catch (error: GetCredentialException) {
            throw NativeGoogleSignInUnavailableException(
                error.localizedMessage ?: "Unable to start Google Sign-In. You can continue in your browser.",
                error
            )
        }

        val credential = credentialResponse.credential
        // Only a custom credential of the Google ID token type can be parsed by createFrom below.
        if (credential !is CustomCredential ||
            credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            throw IllegalStateException("Google account credential is not available.")
        }

        val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)
        // Surrounding whitespace is removed, and a token that ends up empty counts as missing.
        return googleIdTokenCredential.idToken.trim().ifEmpty {
            throw IllegalStateException("Google ID token is missing.")
        }
    }
}
