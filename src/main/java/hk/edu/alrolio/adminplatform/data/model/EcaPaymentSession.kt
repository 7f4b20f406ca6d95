package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

/**
 * fpsAppToApp is set only for an FPS payment that opens the bank app; null otherwise.
 */
data class EcaPaymentSession(
    @SerializedName("reference") val reference: String?,
    @SerializedName("qr_code") val qrCode: String?,
    @SerializedName("fps_app_to_app") val fpsAppToApp: FpsAppToAppPayment?,
)
