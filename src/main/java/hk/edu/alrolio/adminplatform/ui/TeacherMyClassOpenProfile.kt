package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.data.model.TeacherMyClassStudentRow

internal class TeacherMyClassOpenProfile(
    private val row: TeacherMyClassStudentRow,
    private val onOpenStudentProfile: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Trims first; a null or blank student number skips the callback.
        row.student.studentNumber?.trim()?.takeIf { it.isNotBlank() }?.let(onOpenStudentProfile)
    }
}
