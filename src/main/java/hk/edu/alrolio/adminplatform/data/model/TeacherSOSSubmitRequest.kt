/*
 * Body sent when a teacher submits an SOS; room and student are optional, the three text fields
 * always present.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * Gson omits null fields by default, so a null roomId or studentId drops the key.
 */
data class TeacherSOSSubmitRequest(
    @SerializedName("room_id") val roomId: Int?,
    @SerializedName("other_location") val otherLocation: String,
    @SerializedName("emergency_type") val emergencyType: String,
    @SerializedName("remark") val remark: String,
    @SerializedName("student_id") val studentId: Int?
)
