/*
 * Gson-mapped result of an ECA enrollment action, carrying an ok flag, messages, a code, clash
 * days, whether forcing is allowed, plus exemption and enrollment-state payloads.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so any of them may be absent from a reply; the message is carried in
 * three fields, one plain and two with en and zh suffixes.
 */
data class ParentEcaEnrollmentActionResponse(
    @SerializedName("ok")
    val ok: Boolean?,
    @SerializedName("message")
    val message: String?,
    @SerializedName("message_en")
    val messageEn: String?,
    @SerializedName("message_zh")
    val messageZh: String?,
    @SerializedName("code")
    val code: String?,
    @SerializedName("clash_days")
    val clashDays: List<String>?,
    @SerializedName("can_force")
    val canForce: Boolean?,
    @SerializedName("exemption")
    val exemption: EcaExemptionPayload?,
    @SerializedName("state")
    val state: EcaEnrollmentState?
)
