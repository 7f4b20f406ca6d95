package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * Request body: only last_event_id.
 */
data class TeacherSOSTicketReadRequest(
    @SerializedName("last_event_id")
    val lastEventId: Int,
)
