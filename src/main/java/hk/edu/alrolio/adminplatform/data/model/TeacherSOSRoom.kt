/*
 * One room a teacher can pick when raising an SOS; its id is what the submit request sends as
 * roomId.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * The id is a non-null Int, so an absent "id" key leaves 0 under Gson instead of null; all other
 * fields may be null.
 */
data class TeacherSOSRoom(
    @SerializedName("id") val id: Int,
    @SerializedName("room_code") val roomCode: String?,
    @SerializedName("display_name") val displayName: String?,
    @SerializedName("label") val label: String?,
    @SerializedName("default_class_code") val defaultClassCode: String?,
    @SerializedName("building") val building: String?,
    @SerializedName("floor") val floor: String?,
    @SerializedName("room_type") val roomType: String?,
    @SerializedName("room_type_label") val roomTypeLabel: String?,
    @SerializedName("capacity") val capacity: Int?
)
