package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * date is yyyy-MM-dd. A null examinations list means exams, if any, are remarks with negative ids.
 */
data class SchoolCalendarDay(
    @SerializedName("date") val date: String,
    @SerializedName("examinations") val examinations: List<SchoolCalendarExamGroup>?,
    @SerializedName("remarks") val remarks: List<SchoolCalendarRemark>?,
)
