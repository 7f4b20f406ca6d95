package hk.edu.alrolio.adminplatform.ui

import java.time.ZoneId

/** Attendance dates, periods and times follow the school's zone, not the device's. */
val attendanceZone: ZoneId = ZoneId.of("Asia/Hong_Kong")

/** School mode cycles P, X, L and back to P, the order the roster counts them in; anything else starts at P. */
fun nextAttendanceStatus(status: String): String = when (status) {
    "P" -> "X"
    "X" -> "L"
    else -> "P"
}

/** The earliest slot on [date] (yyyy-MM-dd), or null when none falls on that day. */
fun attendanceDefaultSlot(slots: List<AttendanceSlot>, date: String): String? =
    slots.filter { it.date == date }.minByOrNull { it.start }?.id
