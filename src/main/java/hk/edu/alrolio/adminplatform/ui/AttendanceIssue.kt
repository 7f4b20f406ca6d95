/*
 * Lists four attendance problem kinds: expired, conflict, unavailable and connection.
 */
package hk.edu.alrolio.adminplatform.ui

enum class AttendanceIssue { EXPIRED, CONFLICT, UNAVAILABLE, CONNECTION }
