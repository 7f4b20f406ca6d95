/*
 * Gson model of one student page reply; each field is nullable, so any key missing from the JSON
 * arrives as null.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * The conduct summary is read from either the "conduct" or the "profile" key, and records and
 * results hold the same record type.
 */
data class StudentPageResponse(
  @SerializedName("student") val student: StudentInfo?,
  @SerializedName("conduct", alternate = ["profile"]) val conduct: ConductSummary?,
  @SerializedName("scope") val scope: StudentScope?,
  @SerializedName("stats") val stats: StudentStats?,
  @SerializedName("escalation") val escalation: List<EscalationProgress>?,
  @SerializedName("records") val records: List<ConductRecord>?,
  @SerializedName("results") val results: List<ConductRecord>?
)
