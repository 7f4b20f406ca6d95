/*
 * Pairs a calendar symbol code with an optional display label.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class SchoolCalendarSymbol(
    @SerializedName("code") val code: String,
    @SerializedName("label") val label: String?
)
