/*
 * Gson writes this body as a JSON object holding one delete_note string.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class TeacherRecordDeleteRequest(
    @SerializedName("delete_note") val deleteNote: String,
)
