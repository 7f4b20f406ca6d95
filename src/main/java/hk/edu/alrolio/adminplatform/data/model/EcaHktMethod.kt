/*
 * Gson fills this value and label pair from JSON; a missing key leaves that field null.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class EcaHktMethod(
    @SerializedName("value") val value: String?,
    @SerializedName("label") val label: String?
)
