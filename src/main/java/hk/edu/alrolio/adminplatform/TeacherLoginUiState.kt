/*
 * Immutable login state: loading and browser-auth flags plus optional error or helper text.
 */
package hk.edu.alrolio.adminplatform

data class TeacherLoginUiState(
    val isLoading: Boolean = false,
    val isBrowserAuthActive: Boolean = false,
    val errorMessage: String? = null,
    val helperMessage: String? = null
)
