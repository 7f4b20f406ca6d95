/*
 * Holds the id and name Gson reads for a person on a delete request.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class TeacherDeleteRequestActor(
    @SerializedName("id") val id: Int?,
    @SerializedName("name") val name: String?,
)
