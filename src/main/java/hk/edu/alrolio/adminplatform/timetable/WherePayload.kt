package hk.edu.alrolio.adminplatform.timetable

/**
 * 每個 result 底下有 lessons 列表。
 */
data class WherePayload(
    val at: String,
    val academic_year: String,
    val term_no: Int,
    val cycle_day: Int?,
    val slot: TimetableSlot?,
    val day_type: String,
    val results: List<WhereResult>,
    val calendar_status: String? = null,
)
