/*
 * Pairs a student number with its access token and an optional display name.
 */
package hk.edu.alrolio.adminplatform.data

data class StoredParentSession(
  val studentNumber: String,
  val token: String,
  val displayName: String = "",
)
