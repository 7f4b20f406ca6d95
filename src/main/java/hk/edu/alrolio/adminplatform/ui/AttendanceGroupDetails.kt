/*
 * Holds a group's lessons; the lesson list itself may be null.
 */
package hk.edu.alrolio.adminplatform.ui

data class AttendanceGroupDetails(val lessons: List<AttendanceLesson>?)
