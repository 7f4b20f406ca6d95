/*
 * Wraps a list of attendance students as one bulk payload.
 */
package hk.edu.alrolio.adminplatform.ui

data class AttendanceBulk(val students: List<AttendanceStudent>)
