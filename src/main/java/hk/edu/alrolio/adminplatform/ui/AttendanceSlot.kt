/*
 * Plain value record for one attendance slot, with six string fields.
 */
package hk.edu.alrolio.adminplatform.ui

data class AttendanceSlot(val id: String, val date: String, val start: String, val end: String, val kind: String, val label: String)
