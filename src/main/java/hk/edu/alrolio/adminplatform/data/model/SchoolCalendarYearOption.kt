/*
 * Names one selectable school year by a required id, with an optional name and start year.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class SchoolCalendarYearOption(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String?,
    @SerializedName("start_year") val startYear: Int?
)
