/*
 * Body for removing a device token; platform is sent as android unless the caller overrides it.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class ParentFcmDeviceDeleteRequest(
    @SerializedName("token") val token: String,
    @SerializedName("platform") val platform: String = "android"
)
