/*
 * Pairs an ECA id with a message and clash day strings, which default to an empty list.
 */
package hk.edu.alrolio.adminplatform

data class PendingEcaForceConfirm(
    val ecaId: Int,
    val message: String,
    val clashDays: List<String> = emptyList()
)
