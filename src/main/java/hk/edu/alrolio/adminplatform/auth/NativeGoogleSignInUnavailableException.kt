/*
 * Marks that native Google sign-in cannot run; the cause is left null for the Play services
 * failure.
 */
package hk.edu.alrolio.adminplatform.auth

class NativeGoogleSignInUnavailableException(
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)
