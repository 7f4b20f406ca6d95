/*
 * Gson-mapped description of one registered parent notification device; every field is nullable,
 * so a missing JSON key leaves null rather than failing.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class ParentFcmDeviceInfo(
    @SerializedName("id") val id: Int?,
    @SerializedName("platform") val platform: String?,
    @SerializedName("locale") val locale: String?,
    @SerializedName("app_version") val appVersion: String?,
    @SerializedName("is_active") val isActive: Boolean?,
    @SerializedName("last_seen_at") val lastSeenAt: String?
)
