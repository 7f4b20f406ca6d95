/*
 * Holds an academic year's label and date range as raw, unparsed strings from JSON.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class EcaAcademicYearScope(
    @SerializedName("label") val label: String?,
    @SerializedName("start_date") val startDate: String?,
    @SerializedName("end_date") val endDate: String?,
)
