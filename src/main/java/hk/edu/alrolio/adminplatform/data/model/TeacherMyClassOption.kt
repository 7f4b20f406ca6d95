/*
 * Gson-mapped class choice for a teacher: an id, the class name and a role label.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class TeacherMyClassOption(
    @SerializedName("id") val id: Int,
    @SerializedName("class_name") val className: String,
    @SerializedName("role_label") val roleLabel: String,
)
