/*
 * Describes one overflow menu entry with its label, click handler and destructive flag.
 */
package hk.edu.alrolio.adminplatform.ui

data class AppOverflowAction(
    val label: String,
    val onClick: () -> Unit,
    val destructive: Boolean = false,
)
