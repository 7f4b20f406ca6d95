package hk.edu.alrolio.adminplatform

private suspend fun AppViewModel.reloadTeacherRecords() {
    // Passes false for both flags, so the shared loader skips refetching lookups and keeps
    // selection.
    loadTeacherRecordsInternal(
        reloadTeacherCreateLookups = false,
        clearSelectionState = false
    )
}
