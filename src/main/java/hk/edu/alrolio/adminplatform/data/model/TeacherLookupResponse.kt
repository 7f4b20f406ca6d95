package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * One shape for every teacher lookup list; callers treat null results as an empty list.
 */
data class TeacherLookupResponse<T>(
    @SerializedName("results") val results: List<T>?,
)
