/*
 * Holds state for a paged, filterable list of teacher records, with the query, status filter,
 * mine-only toggle, page position, record IDs being deleted, and messages.
 */
package hk.edu.alrolio.adminplatform

import hk.edu.alrolio.adminplatform.data.model.TeacherRecordRow

/**
 * Defaults start on page 1 with no records, filters or pending deletions; isLoadingMore is a
 * separate flag from isLoading.
 */
data class TeacherRecordsUiState(
    val records: List<TeacherRecordRow> = emptyList(),
    val query: String = "",
    val statusFilter: String = "",
    val mineOnly: Boolean = false,
    val isLoading: Boolean = false,
    val isLoadingMore: Boolean = false,
    val errorMessage: String? = null,
    val successMessage: String? = null,
    val deletingRecordIds: Set<Int> = emptySet(),
    val currentPage: Int = 1,
    val hasNext: Boolean = false
)
