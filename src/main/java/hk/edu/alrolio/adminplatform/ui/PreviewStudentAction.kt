package hk.edu.alrolio.adminplatform.ui

import androidx.compose.runtime.MutableState

import hk.edu.alrolio.adminplatform.data.model.TeacherStudentOption

private class PreviewStudentAction(
    private val student: hk.edu.alrolio.adminplatform.data.model.TeacherStudentOption,
    private val previewStudent: MutableState<TeacherStudentOption?>,
) : () -> Unit {
    /**
     * The preview opens only when the student's photo URL resolves. Otherwise the tap does
     * nothing.
     */
    override fun invoke() {
        if (student.photoUrl.resolveTeacherPhotoUrl() != null) {
            previewStudent.value = student
        }
    }
}
