package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * The papers of one form in one exam term, e.g. formLabel "S1".
 */
data class SchoolCalendarExamGroup(
    @SerializedName("id") val id: Int,
    @SerializedName("form_label") val formLabel: String,
    @SerializedName("term") val term: String,
    @SerializedName("papers") val papers: List<SchoolCalendarExamPaper>,
)
