/*
 * Describes one student group as Gson reads it: id, name, visibility text, student count and an
 * ownership flag.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class TeacherSummonCustomGroup(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("visibility") val visibility: String,
    @SerializedName("student_count") val studentCount: Int,
    @SerializedName("is_owner") val isOwner: Boolean,
)
