/*
 * Marks that the user dismissed Google sign-in and wraps the cancellation that caused it.
 */
package hk.edu.alrolio.adminplatform.auth

class NativeGoogleSignInCancelledException(
    cause: Throwable
) : Exception("Google sign-in was cancelled.", cause)
