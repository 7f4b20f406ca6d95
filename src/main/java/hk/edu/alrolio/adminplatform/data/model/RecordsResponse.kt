/*
 * One page of conduct records with paging metadata; every field is nullable, so callers must
 * null-check each one.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * Gson fills whichever of results or records the JSON carries, and the other stays null.
 */
data class RecordsResponse(
    @SerializedName("results") val results: List<ConductRecord>?,
    @SerializedName("records") val records: List<ConductRecord>?,
    @SerializedName("page") val page: Int?,
    @SerializedName("page_size") val pageSize: Int?,
    @SerializedName("num_pages") val numPages: Int?,
    @SerializedName("total_count") val totalCount: Int?,
    @SerializedName("has_next") val hasNext: Boolean?,
    @SerializedName("has_previous") val hasPrevious: Boolean?
)
