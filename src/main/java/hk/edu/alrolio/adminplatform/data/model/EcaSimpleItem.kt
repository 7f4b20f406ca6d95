/*
 * Gson-mapped ECA entry holding a code and a name in three forms; any field may be null.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class EcaSimpleItem(
    @SerializedName("eca_code") val ecaCode: String?,
    @SerializedName("eca_name") val ecaName: String?,
    @SerializedName("eca_name_en") val ecaNameEn: String?,
    @SerializedName("eca_name_zh") val ecaNameZh: String?
)
