/*
 * Holds an actor's type and name, both nullable strings read by Gson.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class TeacherSOSTicketActor(
    @SerializedName("type") val type: String?,
    @SerializedName("name") val name: String?
)
