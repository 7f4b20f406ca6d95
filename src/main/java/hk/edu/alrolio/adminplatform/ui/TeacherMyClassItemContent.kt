package hk.edu.alrolio.adminplatform.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import hk.edu.alrolio.adminplatform.Language
import hk.edu.alrolio.adminplatform.data.model.TeacherMyClassStudentRow

class TeacherMyClassItemContent(
    private val items: List<TeacherMyClassStudentRow>,
    private val language: Language,
    private val onOpenStudentProfile: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        // Keyed on row and callback, so the click handler is rebuilt only when either changes.
        // Otherwise onClick keeps the same instance across recompositions.
        val openProfile = remember(row, onOpenStudentProfile) {
            TeacherMyClassOpenProfile(row = row, onOpenStudentProfile = onOpenStudentProfile)
        }
        TeacherMyClassStudentCard(
            language = language,
            row = row,
            onClick = openProfile,
        )
    }
}
