package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * One meeting time or venue option: the value sent back ("Other" and "other" ask for free text)
 * and its label.
 */
data class TeacherSummonChoice(
    @SerializedName("value") val value: String,
    @SerializedName("label") val label: String,
)
