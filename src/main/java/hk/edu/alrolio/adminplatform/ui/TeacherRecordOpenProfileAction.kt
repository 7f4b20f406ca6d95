package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.data.model.TeacherRecordRow

internal class TeacherRecordOpenProfileAction(
    private val row: TeacherRecordRow,
    private val onOpenStudentProfile: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Missing or blank student numbers are ignored; the callback receives the trimmed value.
        row.student?.studentNumber?.trim()?.takeIf { it.isNotEmpty() }?.let(onOpenStudentProfile)
    }
}
