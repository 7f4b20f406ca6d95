package hk.edu.alrolio.adminplatform.ui

/**
 * Captures row when created, so every call opens that row's code.
 */
private class OpenAttendanceClassAction(
    private val state: TeacherAttendanceState,
    private val row: AttendanceClass
) : () -> Unit {
    override fun invoke() {
        state.openClass(row.code)
    }
}
