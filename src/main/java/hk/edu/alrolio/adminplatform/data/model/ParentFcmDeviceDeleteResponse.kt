/*
 * Reply to a device removal with ok and removed flags, each possibly null.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class ParentFcmDeviceDeleteResponse(
    @SerializedName("ok") val ok: Boolean?,
    @SerializedName("removed") val removed: Boolean?
)
