/*
 * Gson fills one introduction document from JSON, holding a generic title beside separate English
 * and Chinese titles; every field except id is nullable.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * Gson builds this class without calling its constructor, so a JSON object with no id key yields
 * id 0 instead of failing.
 */
data class EcaIntroductionDocument(
    @SerializedName("id") val id: Int,
    @SerializedName("category") val category: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("title_en") val titleEn: String?,
    @SerializedName("title_zh") val titleZh: String?,
    @SerializedName("filename") val filename: String?,
    @SerializedName("pdf_url") val pdfUrl: String?,
    @SerializedName("updated_at") val updatedAt: String?
)
