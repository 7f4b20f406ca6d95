/*
 * Represents API failures as one exception type whose kind separates network, server,
 * expired-session and malformed-response cases; instances can be created only through the
 * companion factories.
 */
package hk.edu.alrolio.adminplatform.data.network

class ApiException private constructor(
    override val message: String,
    val kind: Kind,
    val statusCode: Int? = null,
    cause: Throwable? = null,
) : Exception(message, cause) {
    enum class Kind {
        NETWORK,
        SERVER,
        UNAUTHORIZED,
        INVALID_RESPONSE,
    }

    companion object {
        fun network(message: String, cause: Throwable? = null): ApiException =
            ApiException(message, Kind.NETWORK, cause = cause)

        /**
         * Only SERVER and UNAUTHORIZED errors carry a statusCode; network and invalid-response
         * errors leave it null.
         */
        fun server(message: String, statusCode: Int): ApiException =
            ApiException(message, Kind.SERVER, statusCode)

        /**
         * Fixes statusCode at 401 and supplies a ready-made user-facing message.
         */
        fun unauthorized(): ApiException =
            ApiException("Your session has expired. Please log in again.", Kind.UNAUTHORIZED, 401)

        fun invalidResponse(message: String): ApiException = ApiException(message, Kind.INVALID_RESPONSE)
    }
}
