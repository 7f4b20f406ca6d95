/*
 * Gson-mapped request body for a parent's ECA enrollment action, where the action is named by a
 * string.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field except action defaults to null, so callers pass only the IDs or force flag they
 * hold.
 */
data class ParentEcaEnrollmentActionRequest(
    @SerializedName("action")
    val action: String,
    @SerializedName("eca_id")
    val ecaId: Int? = null,
    @SerializedName("enroll_id")
    val enrollId: Int? = null,
    @SerializedName("force")
    val force: Boolean? = null
)
