package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.data.model.TeacherStudentOption

/**
 * Binds one student so the callback can be used as a no-argument click handler.
 */
internal class TeacherStudentAddAction(
    private val onAddStudent: (TeacherStudentOption) -> Unit,
    private val student: TeacherStudentOption,
) : (() -> Unit) {
    override fun invoke() {
        onAddStudent(student)
    }
}
