/*
 * Gson request body pairing an attempt id with a poll token, both required non-null strings.
 */
package hk.edu.alrolio.adminplatform.data.model

import com.google.gson.annotations.SerializedName

data class BrowserGoogleAuthExchangeRequest(
    @SerializedName("attempt_id") val attemptId: String,
    @SerializedName("poll_token") val pollToken: String,
)
