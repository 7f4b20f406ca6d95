/*
 * Request body for registering or updating a device token; platform defaults to "android" and the
 * card-tap flag defaults to null.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * Gson skips null fields by default, so an unset card-tap flag is left out of the JSON.
 */
data class ParentFcmDeviceUpsertRequest(
    @SerializedName("card_tap_notifications_enabled") val cardTapNotifications: Boolean? = null,
    @SerializedName("token") val token: String,
    @SerializedName("platform") val platform: String = "android",
    @SerializedName("app_version") val appVersion: String,
    @SerializedName("locale") val locale: String,
    @SerializedName("device_id") val deviceId: String
)
