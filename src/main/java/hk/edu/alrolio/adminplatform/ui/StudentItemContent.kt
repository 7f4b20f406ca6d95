package hk.edu.alrolio.adminplatform.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import hk.edu.alrolio.adminplatform.Language
import hk.edu.alrolio.adminplatform.TeacherSOSUiState
import hk.edu.alrolio.adminplatform.data.model.TeacherStudentOption

private class StudentItemContent(
    private val items: List<Any?>,
    private val language: Language,
    private val state: TeacherSOSUiState,
    private val onStudentSelected: (TeacherStudentOption) -> Unit,
    private val showStudentResults: MutableState<Boolean>,
    private val step: MutableState<TeacherSOSStep>,
    private val previewStudent: MutableState<TeacherStudentOption?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val student = items[index] as TeacherStudentOption
        val selected = state.selectedStudent?.value == student.value
        StudentOptionRow(
            language = language,
            student = student,
            selected = selected,
            onClick =
                remember(onStudentSelected, student) {
                    TeacherSOSStudentSelectAction(onStudentSelected, student, showStudentResults, step)
                },
            onPreview =
                remember(student) {
                    TeacherSOSStudentPreviewAction(student, showStudentResults, previewStudent)
                },
        )
    }
}
