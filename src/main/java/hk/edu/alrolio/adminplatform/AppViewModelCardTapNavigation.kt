package hk.edu.alrolio.adminplatform

import hk.edu.alrolio.adminplatform.data.StoredParentSession

internal suspend fun AppViewModel.openCardTapFromNotification(
    parent: StoredParentSession?,
    studentNumber: String,
    date: String,
) {
    if (parent != null) {
        // Re-activate only when the role or token differs from the given parent session.
        if (selectedRole != UserRole.PARENT || parentAccessToken != parent.token) {
            activateParentSession(parent)
        }

        selectStudentPortalTab(PortalTab.CONDUCT)
        showCardTapHistory(date)
        return
    }

    // Taps for another student, or under another role, are ignored.
    if (selectedRole != UserRole.STUDENT || studentUiState.studentNumber != studentNumber) return

    selectStudentPortalTab(PortalTab.CONDUCT)
    showCardTapHistory(date)
}
