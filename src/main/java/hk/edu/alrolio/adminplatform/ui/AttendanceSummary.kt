/*
 * Gson-mapped attendance for one date; pm_groups and pm_grouping come from snake_case keys and may
 * be null.
 */
package hk.edu.alrolio.adminplatform.ui

import com.google.gson.annotations.SerializedName

data class AttendanceSummary(
    val date: String,
    val enabled: Boolean,
    val classes: List<AttendanceClass>,
    @SerializedName("pm_groups") val pmGroups: List<AttendanceGroup>? = null,
    @SerializedName("pm_grouping") val pmGrouping: String? = null,
)
