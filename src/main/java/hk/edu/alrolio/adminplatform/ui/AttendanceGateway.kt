/*
 * Suspending request to a path with a query and an optional body, returning a value of the given
 * class.
 */
package hk.edu.alrolio.adminplatform.ui

interface AttendanceGateway {
    suspend fun <T> request(
        path: String,
        type: Class<T>,
        query: Map<String, String> = emptyMap(),
        body: Map<String, Any?>? = null,
    ): T
}
