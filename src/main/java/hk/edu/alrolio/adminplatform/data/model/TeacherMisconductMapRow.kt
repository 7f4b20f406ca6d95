/*
 * Gson-mapped row for one misconduct entry: its type, category and misconduct names in English and
 * Chinese, a minimum, maximum and default consequence, a matching points range with a default, and
 * flags for approval, remarks, quick-select placement and recording as a count.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * Apart from id, every field is nullable, so a JSON key left out comes back as null. Only
 * remarksRequired and recordAsCount default to null, so Kotlin code building a row may leave out
 * just those two.
 */
data class TeacherMisconductMapRow(
    @SerializedName("id") val id: Int,
    @SerializedName("type_name") val typeName: String?,
    @SerializedName("type_name_zh") val typeNameZh: String?,
    @SerializedName("category") val category: String?,
    @SerializedName("category_zh") val categoryZh: String?,
    @SerializedName("misconduct_name") val misconductName: String?,
    @SerializedName("misconduct_name_zh") val misconductNameZh: String?,
    @SerializedName("min_consequence") val minConsequence: String?,
    @SerializedName("max_consequence") val maxConsequence: String?,
    @SerializedName("default_consequence") val defaultConsequence: String?,
    @SerializedName("min_points") val minPoints: Int?,
    @SerializedName("max_points") val maxPoints: Int?,
    @SerializedName("default_points") val defaultPoints: Int?,
    @SerializedName("requires_approval") val requiresApproval: Boolean?,
    @SerializedName("remarks_required") val remarksRequired: Boolean? = null,
    @SerializedName("is_quick_select") val isQuickSelect: Boolean?,
    @SerializedName("quick_select_order") val quickSelectOrder: Int?,
    @SerializedName("record_as_count") val recordAsCount: Boolean? = null,
)
