/*
 * Holds a pending browser Google sign-in attempt persisted by SessionStore.
 */
package hk.edu.alrolio.adminplatform.data

data class StoredBrowserGoogleAuth(
    val role: String,
    val attemptId: String,
    val pollToken: String,
    val expiresAtMillis: Long,
)
