package hk.edu.alrolio.adminplatform.ui

/**
 * Callback object that forwards every call to state.close() and holds nothing else.
 */
private class AttendancePhotoCloseAction(
    private val state: TeacherAttendanceState
) : () -> Unit {
    override fun invoke() {
        state.close()
    }
}
