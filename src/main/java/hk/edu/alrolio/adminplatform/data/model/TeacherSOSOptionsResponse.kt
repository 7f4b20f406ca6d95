/*
 * Gson-mapped reply listing the choices an SOS form offers: selectable rooms and emergency types,
 * plus academic year and recipient text.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so a missing JSON key leaves it null and callers must null-check both
 * lists.
 */
data class TeacherSOSOptionsResponse(
    @SerializedName("ok") val ok: Boolean?,
    @SerializedName("academic_year") val academicYear: String?,
    @SerializedName("recipient") val recipient: String?,
    @SerializedName("rooms") val rooms: List<TeacherSOSRoom>?,
    @SerializedName("emergency_types") val emergencyTypes: List<TeacherSOSEmergencyType>?
)
