package hk.edu.alrolio.adminplatform.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import hk.edu.alrolio.adminplatform.Language
import hk.edu.alrolio.adminplatform.data.model.TeacherStudentOption

/**
 * Renders one picker row; index must be within items or the lookup throws.
 */
private class StudentPickerItem(
    private val items: List<TeacherStudentOption>,
    private val selectedIds: Set<String>,
    private val language: Language,
    private val onAdd: (TeacherStudentOption) -> Unit,
    private val onPhotoPreview: (TeacherStudentOption) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val option = items[index]
        val selected = option.value in selectedIds
        // Keyed on selected so an already added option stops calling onAdd.
        val onClick = remember(selected, onAdd, option) { { if (!selected) onAdd(option) } }
        // Taps do nothing when the photo URL does not resolve.
        val onPhotoClick = remember(option, onPhotoPreview) {
            { if (resolveTeacherPhotoUrl(option.photoUrl) != null) onPhotoPreview(option) }
        }
        StudentOptionRow(
            language = language,
            option = option,
            selected = selected,
            enabled = true,
            onClick = onClick,
            onPhotoPreview = onPhotoClick,
        )
    }
}
