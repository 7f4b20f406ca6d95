package hk.edu.alrolio.adminplatform.ui

import androidx.compose.runtime.MutableState

import hk.edu.alrolio.adminplatform.data.model.TeacherStudentOption

private class PreviewStudentSetter(
    private val previewStudent: MutableState<TeacherStudentOption?>,
) : (TeacherStudentOption) -> Unit {
    /**
     * Overwrites any earlier preview, so only one student is held at a time.
     */
    override fun invoke(student: TeacherStudentOption) {
        previewStudent.value = student
    }
}
