/*
 * Holds one school calendar reply as parsed by Gson: the viewer's role and activity permission,
 * the chosen year and the other selectable years, a month number, symbol codes and per-day
 * entries.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so any key missing from the JSON arrives as null and must be checked
 * before use.
 */
data class SchoolCalendarResponse(
    @SerializedName("role") val role: String?,
    @SerializedName("can_view_activities") val canViewActivities: Boolean?,
    @SerializedName("calendar_year") val calendarYear: SchoolCalendarYear?,
    @SerializedName("available_years") val availableYears: List<SchoolCalendarYearOption>?,
    @SerializedName("month") val month: Int?,
    @SerializedName("symbols") val symbols: List<SchoolCalendarSymbol>?,
    @SerializedName("days") val days: List<SchoolCalendarDay>?
)
