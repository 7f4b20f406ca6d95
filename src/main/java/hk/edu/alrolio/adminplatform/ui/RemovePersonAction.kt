package hk.edu.alrolio.adminplatform.ui

import androidx.compose.runtime.MutableState
import hk.edu.alrolio.adminplatform.timetable.TimetablePerson

private class RemovePersonAction(
    private val selected: MutableState<List<TimetablePerson>>,
    private val person: TimetablePerson,
) : () -> Unit {
    override fun invoke() {
        // Every entry with the same selectionKey is removed. If there is none, the list is
        // unchanged.
        selected.value = selected.value.filterNot { it.selectionKey == person.selectionKey }
    }
}
