/*
 * Gson-mapped snapshot of how far a misconduct item has escalated. It holds warning and record
 * counts, the current stage and progress toward its total, the next trigger, penalty-point figures
 * and optional nested ConductRecord details.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so readers must handle absent keys. The two defaulted fields only let
 * Kotlin callers build an instance without passing them.
 */
data class EscalationProgress(
    @SerializedName("misconduct_id") val misconductId: Int?,
    @SerializedName("item_name") val itemName: String?,
    @SerializedName("rule_text") val ruleText: String?,
    @SerializedName("warning_count") val warningCount: Int?,
    @SerializedName("record_count") val recordCount: Int?,
    @SerializedName("progress_basis") val progressBasis: String?,
    @SerializedName("display_mode") val displayMode: String? = null,
    @SerializedName("stage") val stage: Int?,
    @SerializedName("progress_count") val progressCount: Int?,
    @SerializedName("progress_total") val progressTotal: Int?,
    @SerializedName("next_trigger_in") val nextTriggerIn: Int?,
    @SerializedName("penalties") val penalties: Int?,
    @SerializedName("penalty_points") val penaltyPoints: Int?,
    @SerializedName("next_penalty_points") val nextPenaltyPoints: Int?,
    @SerializedName("total_penalty_points") val totalPenaltyPoints: Int?,
    @SerializedName("detail_records") val detailRecords: List<ConductRecord>? = null
)
