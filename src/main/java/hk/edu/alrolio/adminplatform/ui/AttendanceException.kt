/*
 * Exception that carries one AttendanceIssue for the catching code to read.
 */
package hk.edu.alrolio.adminplatform.ui

class AttendanceException(val issue: AttendanceIssue) : Exception()
