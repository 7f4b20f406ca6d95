/*
 * Gson-mapped record for one assignment board post, binding snake_case JSON keys such as image_url
 * and uploaded_by to camelCase Kotlin properties.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable, so callers must handle any key the JSON leaves out or sends as null.
 */
data class AssignmentBoardPost(
    @SerializedName("id")
    val id: Int?,
    @SerializedName("assignment_date")
    val assignmentDate: String?,
    @SerializedName("classcode")
    val classcode: String?,
    @SerializedName("image_url")
    val imageUrl: String?,
    @SerializedName("original_filename")
    val originalFilename: String?,
    @SerializedName("uploaded_by")
    val uploadedBy: String?,
    @SerializedName("updated_at")
    val updatedAt: String?,
)
