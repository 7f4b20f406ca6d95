/*
 * Gson model of one card tap at a reader, with Chinese and English labels and a derived clock
 * time.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class CardTapEvent(
    val id: Int,
    @SerializedName("occurred_at") val occurredAt: String,
    val kind: String,
    @SerializedName("is_late") val isLate: Boolean,
    val delayed: Boolean,
    @SerializedName("label_zh") val labelZh: String,
    @SerializedName("label_en") val labelEn: String,
    @SerializedName("reader_name") val readerName: String,
    val primary: Boolean
) {
    /**
     * Keeps characters 12 to 16, so "YYYY-MM-DDTHH:MM:SS" gives "HH:MM"; shorter text gives less
     * or nothing.
     */
    val time: String
        get() = occurredAt.drop(11).take(5)
}
