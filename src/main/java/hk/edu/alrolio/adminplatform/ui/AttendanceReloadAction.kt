package hk.edu.alrolio.adminplatform.ui

/**
 * Callback object that forwards every call to state.reload() and holds nothing else.
 */
private class AttendanceReloadAction(
    private val state: TeacherAttendanceState
) : () -> Unit {
    override fun invoke() {
        state.reload()
    }
}
