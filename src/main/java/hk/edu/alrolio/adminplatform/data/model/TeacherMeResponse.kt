package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * The signed-in teacher and their permissions; either may be null when its key is absent.
 */
data class TeacherMeResponse(
    @SerializedName("teacher") val teacher: TeacherIdentity?,
    @SerializedName("permissions") val permissions: TeacherPermissions?,
)
