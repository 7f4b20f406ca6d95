package hk.edu.alrolio.adminplatform.ui

import kotlinx.coroutines.delay

// Refreshes today's attendance every 15 seconds, skipping a round while a refresh is running.
suspend fun refreshFollowingTodayLoop(state: TeacherAttendanceState) {
    // This first call ignores refreshing and uses the default argument. Calls inside the loop pass
    // false.
    state.refreshFollowingToday()
    delay(15_000L)
    // Never exits on its own. Cancelling the coroutine ends it at delay.
    while (true) {
        if (!state.refreshing) {
            state.refreshFollowingToday(false)
        }
        delay(15_000L)
    }
}
