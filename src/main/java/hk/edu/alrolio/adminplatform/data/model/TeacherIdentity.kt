package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * websamsName is the name records carry as their recorder, so a teacher can tell their own records.
 */
data class TeacherIdentity(
    @SerializedName("websams_name") val websamsName: String?,
)
