/*
 * Wraps a list of TimetablePerson entries in one results field.
 */
package hk.edu.alrolio.adminplatform.timetable

data class TimetablePeople(val results: List<TimetablePerson>)
