/*
 * Holds the current conduct mark as text, read from either JSON key.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class ConductSummary(
    @SerializedName(value = "current_mark", alternate = ["current_conduct_mark"]) val currentMark: String?,
)
