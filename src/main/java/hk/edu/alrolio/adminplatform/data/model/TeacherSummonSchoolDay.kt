/*
 * Holds a school day parsed by Gson: date, cycle day and half-day flag.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class TeacherSummonSchoolDay(
    @SerializedName("date") val date: String,
    @SerializedName("cycle_day") val cycleDay: String,
    @SerializedName("is_half_day") val isHalfDay: Boolean
)
