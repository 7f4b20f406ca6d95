package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * The app reads nothing from a logout reply; a missing ok arrives as null.
 */
data class TeacherLogoutResponse(
    @SerializedName("ok") val ok: Boolean?,
)
