package hk.edu.alrolio.adminplatform.ui

/**
 * rows and columns default to 1 unless given.
 */
private data class CyclePosition(
    val row: Int,
    val column: Int,
    val rows: Int = 1,
    val columns: Int = 1,
)
