/*
 * Gson maps a reply's ok, status and record_id keys here; any absent key stays null.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class TeacherSingleApprovalResponse(
    @SerializedName("ok")
    val ok: Boolean?,
    @SerializedName("status")
    val status: String?,
    @SerializedName("record_id")
    val recordId: Int?
)
