package hk.edu.alrolio.adminplatform.ui

import com.google.gson.annotations.SerializedName

/**
 * Matching in responsibilityLabel is exact and case-sensitive, so "ct" or "CT/ST" without spaces
 * falls through and is shown raw. No set of keys is enforced on counts here.
 */
data class AttendancePeriod(
    val state: String,
    val counts: Map<String, Int>,
    // Null when absent.
    @SerializedName("is_mine") val isMine: Boolean? = null,
    // Responsibility token: "supervisor" | "teaching" | "CT" | "ST" | "TIC" |
    // "CT / ST", or any other label.
    val responsibility: String? = null
) {
    /** Localised label for the responsibility token; any other value is
     *  returned as is, and null as an empty string. */
    fun responsibilityLabel(english: Boolean): String = when (responsibility) {
        "supervisor" -> if (english) "Supervisor" else "督導老師"
        "teaching" -> if (english) "Teaching this session" else "本節任教"
        "CT" -> if (english) "Class teacher · CT" else "班主任 · CT"
        "ST" -> if (english) "Supporting teacher · ST" else "協助班主任 · ST"
        "TIC" -> if (english) "Teacher in charge · TIC" else "負責老師 · TIC"
        "CT / ST" -> if (english) "Class / supporting teacher · CT / ST" else "班主任／協助班主任 · CT / ST"
        else -> responsibility ?: ""
    }
}
