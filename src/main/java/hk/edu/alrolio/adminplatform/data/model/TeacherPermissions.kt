/*
 * Gson fills this set of permission flags and form levels for the signed-in teacher from
 * snake_case JSON keys.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class TeacherPermissions(
    @SerializedName("form_levels") val formLevels: List<Int>?,
    @SerializedName("is_special_approver") val isSpecialApprover: Boolean?,
    @SerializedName("is_record_admin") val isRecordAdmin: Boolean?,
    @SerializedName("can_approve") val canApprove: Boolean?,
    @SerializedName("can_review_delete_requests") val canReviewDeleteRequests: Boolean?,
    @SerializedName("has_my_classes") val hasMyClasses: Boolean?,
    @SerializedName("can_manage_assignment_board") val canManageAssignmentBoard: Boolean?,
    @SerializedName("can_manage_s1_assignment_board") val canManageS1AssignmentBoard: Boolean?,
)
