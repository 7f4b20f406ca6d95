package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable because any key may be absent; payment comes only when asked for.
 */
data class EcaSchedulePayload(
    @SerializedName("academic_year") val academicYear: EcaAcademicYearScope?,
    @SerializedName("ecas") val ecas: List<EcaSimpleItem>?,
    @SerializedName("rows") val rows: List<EcaScheduleRow>?,
    @SerializedName("payment") val payment: EcaSchedulePaymentSummary?,
)
