package hk.edu.alrolio.adminplatform

import hk.edu.alrolio.adminplatform.data.model.SchoolCalendarDay
import hk.edu.alrolio.adminplatform.data.model.SchoolCalendarResponse

/**
 * selectedDay is recomputed on every read and is null when response is null or no day's date
 * equals selectedDate.
 */
data class SchoolCalendarUiState(
    val response: SchoolCalendarResponse? = null,
    val selectedDate: String? = null,
    val isLoading: Boolean = false,
    val errorMessage: String? = null
) {
    /** First loaded day whose date matches [selectedDate], or null if none. */
    val selectedDay: SchoolCalendarDay?
        get() = response?.days.orEmpty().firstOrNull { it.date == selectedDate }
}
