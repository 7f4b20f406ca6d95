package hk.edu.alrolio.adminplatform

import hk.edu.alrolio.adminplatform.data.model.TeacherSOSTicketEvent

/**
 * Orders ticket events by ascending id.
 */
class RefreshTeacherSOSTicketComparator : Comparator<TeacherSOSTicketEvent> {
    public override fun compare(oldValue: TeacherSOSTicketEvent, newValue: TeacherSOSTicketEvent): Int =
        compareValues(oldValue.id, newValue.id)
}
