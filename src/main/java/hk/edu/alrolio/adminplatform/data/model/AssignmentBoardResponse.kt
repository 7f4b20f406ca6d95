/*
 * Gson-mapped reply for the assignment board, carrying ok and created flags, the date and class
 * code, the offered class codes, an upload permission flag and one nested post.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * The post field reuses AssignmentBoardPost, and every property here, the list included, may be
 * null.
 */
data class AssignmentBoardResponse(
    @SerializedName("ok")
    val ok: Boolean?,
    @SerializedName("created")
    val created: Boolean?,
    @SerializedName("assignment_date")
    val assignmentDate: String?,
    @SerializedName("classcode")
    val classcode: String?,
    @SerializedName("available_classcodes")
    val availableClasscodes: List<String>?,
    @SerializedName("can_upload")
    val canUpload: Boolean?,
    @SerializedName("post")
    val post: AssignmentBoardPost?,
)
