/*
 * Draws the list entry at index i as an attendance row, passing the english flag through.
 */
package hk.edu.alrolio.adminplatform.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import hk.edu.alrolio.adminplatform.data.model.CardAttendanceState

internal class AttendanceItemContent(
    private val items: List<*>,
    private val english: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Throws ClassCastException if that entry is not a CardAttendanceState.
        val state = items[i] as CardAttendanceState
        CardAttendanceStateRow(state, english)
    }
}
