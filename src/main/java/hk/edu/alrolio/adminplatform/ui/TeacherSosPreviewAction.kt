package hk.edu.alrolio.adminplatform.ui

import androidx.compose.runtime.MutableState
import hk.edu.alrolio.adminplatform.data.model.TeacherStudentOption

private class TeacherSosPreviewAction(
    private val student: TeacherStudentOption,
    private val showStudentResults: MutableState<Boolean>,
    private val previewStudent: MutableState<TeacherStudentOption?>,
) : () -> Unit {
    override fun invoke() {
        // Does nothing when the photo URL does not resolve; the results are hidden only when a
        // preview opens.
        if (resolveTeacherPhotoUrl(student.photoUrl) != null) {
            showStudentResults.value = false
            previewStudent.value = student
        }
    }
}
