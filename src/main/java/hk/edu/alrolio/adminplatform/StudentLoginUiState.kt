/*
 * Holds student login flags and messages, defaulting to not loading, browser auth inactive, and no
 * error or helper message.
 */
package hk.edu.alrolio.adminplatform

data class StudentLoginUiState(
    val isLoading: Boolean = false,
    val isBrowserAuthActive: Boolean = false,
    val errorMessage: String? = null,
    val helperMessage: String? = null
)
