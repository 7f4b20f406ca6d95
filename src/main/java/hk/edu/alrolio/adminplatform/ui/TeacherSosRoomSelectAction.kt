package hk.edu.alrolio.adminplatform.ui

import androidx.compose.runtime.MutableState
import hk.edu.alrolio.adminplatform.data.model.TeacherSOSRoom

private class TeacherSosRoomSelectAction(
    private val onRoomSelected: (Int) -> Unit,
    private val room: TeacherSOSRoom,
    private val showRoomPicker: MutableState<Boolean>,
    private val step: MutableState<TeacherSOSFlowStep>,
) : () -> Unit {
    /**
     * Reports only the room id, then closes the picker and advances the flow to EMERGENCY.
     */
    override fun invoke() {
        onRoomSelected(room.id)
        showRoomPicker.value = false
        step.value = TeacherSOSFlowStep.EMERGENCY
    }
}
