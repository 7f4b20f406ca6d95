package hk.edu.alrolio.adminplatform

/**
 * One room of an exam paper: label is a room type ("Waiting", "Preparation", "Exam") or a class,
 * blank when the venue names none; value is the room.
 */
data class CalendarVenueDetail(
    val label: String,
    val value: String,
)
