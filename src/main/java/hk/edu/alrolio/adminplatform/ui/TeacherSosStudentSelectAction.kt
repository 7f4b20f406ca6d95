package hk.edu.alrolio.adminplatform.ui

import androidx.compose.runtime.MutableState
import hk.edu.alrolio.adminplatform.data.model.TeacherStudentOption

private class TeacherSosStudentSelectAction(
    private val onStudentSelected: (TeacherStudentOption) -> Unit,
    private val student: TeacherStudentOption,
    private val showStudentResults: MutableState<Boolean>,
    private val step: MutableState<TeacherSOSFlowStep>,
) : () -> Unit {
    /**
     * Reports the choice first, then hides the results and moves the flow to DETAILS.
     */
    override fun invoke() {
        onStudentSelected(student)
        showStudentResults.value = false
        step.value = TeacherSOSFlowStep.DETAILS
    }
}
