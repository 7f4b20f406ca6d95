/*
 * Describes one school year: its id, name, start year, start and end dates kept as raw strings,
 * and its list of cycle labels.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class SchoolCalendarYear(
    @SerializedName("id") val id: Int?,
    @SerializedName("name") val name: String?,
    @SerializedName("start_year") val startYear: Int?,
    @SerializedName("start_date") val startDate: String?,
    @SerializedName("end_date") val endDate: String?,
    @SerializedName("cycle_labels") val cycleLabels: List<String>?
)
