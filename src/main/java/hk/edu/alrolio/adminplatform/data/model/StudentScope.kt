/*
 * Gson model of the term scope: a term string, the selected term and all listed terms, each
 * nullable.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class StudentScope(
  @SerializedName("term") val term: String?,
  @SerializedName("selected_term") val selectedTerm: StudentTerm?,
  @SerializedName("terms") val terms: List<StudentTerm>?
)
