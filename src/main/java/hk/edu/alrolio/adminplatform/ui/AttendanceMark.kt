/*
 * Wraps exactly one attendance student as a mark.
 */
package hk.edu.alrolio.adminplatform.ui

data class AttendanceMark(val student: AttendanceStudent)
