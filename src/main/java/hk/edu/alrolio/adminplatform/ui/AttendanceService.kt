/*
 * Runs one authenticated call to the attendance API and decodes the JSON reply into the caller's
 * type. Each call builds its URL from the AppConfig base and the given path and query, picks POST
 * with a JSON body or GET, runs the blocking call on the IO dispatcher and turns failures into
 * AttendanceException.
 */
package hk.edu.alrolio.adminplatform.ui

import com.google.gson.Gson
import hk.edu.alrolio.adminplatform.AppConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class AttendanceService(private val token: String) : AttendanceGateway {

    private val gson = Gson()
    private val client = OkHttpClient.Builder()
        .callTimeout(20, TimeUnit.SECONDS)
        .build()

    override suspend fun <T> request(
        path: String,
        type: Class<T>,
        query: Map<String, String>,
        body: Map<String, Any?>?,
    ): T = withContext(Dispatchers.IO) {
        // A blank token fails as EXPIRED before any network call.
        if (token.isBlank()) throw AttendanceException(AttendanceIssue.EXPIRED)
        // encodedPath replaces any path on the base URL and inserts path unescaped, so callers
        // must pass segments that are already encoded.
        val url = AppConfig.serverUrl("https://portal.example/").toHttpUrl().newBuilder()
            .encodedPath("/card-reader/attendance/app/api/$path")
            .apply { query.forEach { (name, value) -> addQueryParameter(name, value) } }
            .build()
        val builder = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .header("Cache-Control", "no-cache")
        // A null body leaves the builder's default GET.
        if (body != null) {
            builder.post(gson.toJson(body).toRequestBody("application/json".toMediaType()))
        }
        client.newCall(builder.build()).execute().use { response ->
            if (!response.isSuccessful) {
                // Maps the status to an issue: 401 or 403 gives EXPIRED, 409 gives CONFLICT, 500
                // gives CONNECTION.
                throw AttendanceException(
                    when (response.code) {
                        400 -> AttendanceIssue.UNAVAILABLE
                        401, 403 -> AttendanceIssue.EXPIRED
                        404 -> AttendanceIssue.UNAVAILABLE
                        409 -> AttendanceIssue.CONFLICT
                        else -> AttendanceIssue.CONNECTION
                    },
                )
            }
            val json = response.body?.string() ?: throw AttendanceException(AttendanceIssue.CONNECTION)
            // Gson returns null for an empty or literal null body.
            gson.fromJson(json, type) ?: throw AttendanceException(AttendanceIssue.CONNECTION)
        }
    }
}
