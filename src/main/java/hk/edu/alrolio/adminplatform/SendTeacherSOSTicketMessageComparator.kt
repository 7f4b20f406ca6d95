/*
 * Sorts TeacherSOSTicketEvent values in ascending id order, using compareValues on the two ids.
 */
package hk.edu.alrolio.adminplatform

import hk.edu.alrolio.adminplatform.data.model.TeacherSOSTicketEvent

class SendTeacherSOSTicketMessageComparator : Comparator<TeacherSOSTicketEvent> {
    override fun compare(a: TeacherSOSTicketEvent, b: TeacherSOSTicketEvent): Int =
        compareValues(a.id, b.id)
}
