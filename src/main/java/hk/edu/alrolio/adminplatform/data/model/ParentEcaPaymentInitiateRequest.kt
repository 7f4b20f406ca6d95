/*
 * Body for starting a payment: callers give only the payment method, because the mobile and
 * app-to-app flags have defaults.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class ParentEcaPaymentInitiateRequest(
    @SerializedName("payment_method") val paymentMethod: String,
    @SerializedName("client_is_mobile") val clientIsMobile: Boolean = true,
    @SerializedName("fps_app_to_app") val fpsAppToApp: Boolean = false
)
