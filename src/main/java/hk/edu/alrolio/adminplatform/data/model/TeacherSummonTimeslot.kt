/*
 * Holds a timeslot Gson reads from JSON: its code, its label, and cutoffs and availability for
 * normal and half days.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * Cutoffs and availability flags are nullable and may be absent.
 */
data class TeacherSummonTimeslot(
    @SerializedName("code") val code: String,
    @SerializedName("label") val label: String,
    @SerializedName("cutoff_normal") val cutoffNormal: String?,
    @SerializedName("cutoff_half_day") val cutoffHalfDay: String?,
    @SerializedName("available_today") val availableToday: Boolean?,
    @SerializedName("available_half_day") val availableHalfDay: Boolean?
)
