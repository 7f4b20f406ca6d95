/*
 * Reply to a device upsert: a success flag, whether the device was newly created, and the stored
 * device, each possibly null.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class ParentFcmDeviceUpsertResponse(
    @SerializedName("ok") val ok: Boolean?,
    @SerializedName("created") val created: Boolean?,
    @SerializedName("device") val device: ParentFcmDeviceInfo?
)
