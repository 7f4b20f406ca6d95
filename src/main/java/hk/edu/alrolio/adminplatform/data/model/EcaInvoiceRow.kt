/*
 * Holds one invoice line for an ECA as Gson reads it from JSON, with each property bound to a
 * snake_case key by @SerializedName.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable and fee amounts stay strings, so callers must parse them and handle
 * absent keys.
 */
data class EcaInvoiceRow(
    @SerializedName("eca_id") val ecaId: Int?,
    @SerializedName("eca_code") val ecaCode: String?,
    @SerializedName("eca_name") val ecaName: String?,
    @SerializedName("days") val days: List<String>?,
    @SerializedName("base_fee") val baseFee: String?,
    @SerializedName("discount_amount") val discountAmount: String?,
    @SerializedName("form6_discount_amount") val form6DiscountAmount: String?,
    @SerializedName("subsidy_amount") val subsidyAmount: String?,
    @SerializedName("total_discount_amount") val totalDiscountAmount: String?,
    @SerializedName("net_fee") val netFee: String?
)
