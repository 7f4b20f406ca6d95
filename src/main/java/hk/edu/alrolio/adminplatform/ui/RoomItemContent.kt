package hk.edu.alrolio.adminplatform.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import hk.edu.alrolio.adminplatform.TeacherSOSUiState
import hk.edu.alrolio.adminplatform.data.model.TeacherSOSRoom

private class RoomItemContent(
    private val items: List<Any?>,
    private val state: TeacherSOSUiState,
    private val onRoomSelected: (TeacherSOSRoom) -> Unit,
    private val showRoomPicker: MutableState<Boolean>,
    private val step: MutableState<TeacherSOSStep>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val room = items[index] as TeacherSOSRoom
        SosSelectionRow(
            icon = Icons.Default.LocationOn,
            label = room.label ?: room.displayName ?: room.roomCode ?: "#${room.id}",
            selected = !state.isOtherLocation && state.selectedRoomId == room.id,
            accent = AppAccent,
            onClick =
                remember(onRoomSelected, room) {
                    TeacherSOSRoomSelectAction(onRoomSelected, room, showRoomPicker, step)
                },
        )
    }
}
