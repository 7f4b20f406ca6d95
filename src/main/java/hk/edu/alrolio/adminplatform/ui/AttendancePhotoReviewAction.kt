package hk.edu.alrolio.adminplatform.ui

/**
 * Callback object that forwards every call to state.review() and holds nothing else.
 */
private class AttendancePhotoReviewAction(
    private val state: TeacherAttendanceState
) : () -> Unit {
    override fun invoke() {
        state.review()
    }
}
