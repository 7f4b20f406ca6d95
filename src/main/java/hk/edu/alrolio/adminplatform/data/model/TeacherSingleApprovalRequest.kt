package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * 请求体, approval_note 字段是必填的（不是可选的）
 */
data class TeacherSingleApprovalRequest(
    @SerializedName("approval_note")
    val approvalNote: String
)
