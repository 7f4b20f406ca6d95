/*
 * Immutable state of an assignment board screen: selected date and class code, upload permission,
 * loaded post, chosen image file, loading flags and messages.
 */
package hk.edu.alrolio.adminplatform

import hk.edu.alrolio.adminplatform.data.model.AssignmentBoardPost
import java.io.File
import java.time.LocalDate

/**
 * selectedDate defaults to today's system date as yyyy-MM-dd, read whenever an instance is built
 * without one.
 */
data class AssignmentBoardUiState(
    val selectedDate: String = LocalDate.now().toString(),
    val selectedClasscode: String = "",
    val availableClasscodes: List<String> = emptyList(),
    val canUpload: Boolean = false,
    val post: AssignmentBoardPost? = null,
    val selectedImageFile: File? = null,
    val isLoading: Boolean = false,
    val isUploading: Boolean = false,
    val errorMessage: String? = null,
    val successMessage: String? = null
)
