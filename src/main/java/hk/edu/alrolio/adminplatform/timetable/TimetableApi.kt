/*
 * Fetches timetable data from an authenticated HTTP service and turns each response into typed
 * results. One private suspend helper builds the URL, sends a bearer-token request on OkHttp's
 * async queue, and resumes the coroutine with the raw bytes and content type, or with an
 * exception. The public methods each pick a path suffix and parse those bytes with Gson. The PDF
 * method instead checks the content type and the file header. Unless another client is passed in,
 * a shared client with fixed timeouts and redirects turned off is used.
 */
package hk.edu.alrolio.adminplatform.timetable

import com.google.gson.Gson
import hk.edu.alrolio.adminplatform.AppConfig
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class TimetableApi(
    private val token: String,
    private val baseUrl: String = AppConfig.serverUrl("https://admin.timetable.example/"),
    private val client: OkHttpClient = sharedClient,
) {
    private val gson = Gson()

    /**
     * Returns the body bytes paired with the Content-Type header, which is empty if the header is
     * absent; every public method goes through here.
     */
    private suspend fun bytes(suffix: String, query: List<Pair<String, String>>): Pair<ByteArray, String> =
        suspendCancellableCoroutine { continuation ->
            val url = (baseUrl.trimEnd('/') + "/ttcapp/api/v1/me/timetable/" + suffix).toHttpUrl().newBuilder()
                .apply { query.forEach { addQueryParameter(it.first, it.second) } }
                .build()
            val call = client.newCall(
                Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer $token")
                    .header("Cache-Control", "no-store")
                    .build(),
            )
            // Cancelling the coroutine aborts the request, which then reports through onFailure;
            // the isActive guards stop a second resume.
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, error: IOException) {
                    if (continuation.isActive) continuation.resumeWithException(error)
                }

                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        try {
                            val body = it.body?.bytes() ?: throw IOException("Empty timetable response")
                            if (it.code == 401) throw TimetableUnauthorizedException()
                            if (!it.isSuccessful) {
                                // With a 500 and no readable JSON "error" field, this yields
                                // "Unable to load timetable (500)."
                                val message = if (it.code == 401) "Your login has expired. Please sign in again."
                                else runCatching { gson.fromJson(String(body, Charsets.UTF_8), Map::class.java)["error"]?.toString() }.getOrNull()
                                    ?: "Unable to load timetable (${it.code})."
                                throw IOException(message)
                            }
                            if (continuation.isActive) continuation.resume(body to (it.header("Content-Type").orEmpty()))
                        } catch (error: Exception) {
                            if (continuation.isActive) continuation.resumeWithException(error)
                        }
                    }
                }
            })
        }

    suspend fun timetable(query: List<Pair<String, String>>): TimetablePayload {
        val (body) = bytes("", query)
        return gson.fromJson(String(body, Charsets.UTF_8), TimetablePayload::class.java)
    }

    suspend fun people(query: List<Pair<String, String>>): List<TimetablePerson> {
        val (body) = bytes("people/", query)
        return gson.fromJson(String(body, Charsets.UTF_8), TimetablePeople::class.java).results
    }

    suspend fun whereabouts(query: List<Pair<String, String>>): WherePayload {
        val (body) = bytes("whereabouts/", query)
        return gson.fromJson(String(body, Charsets.UTF_8), WherePayload::class.java)
    }

    suspend fun pdf(query: List<Pair<String, String>>): ByteArray {
        val (body, contentType) = bytes("pdf/", query)
        // Both a PDF content type and a body that starts with "%PDF" are required.
        if (!contentType.startsWith("application/pdf") || !body.take(4).toByteArray().contentEquals("%PDF".toByteArray()))
            throw IllegalArgumentException("Unable to export timetable PDF.")
        return body
    }

    companion object {
        private val sharedClient = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .followRedirects(false)
            .build()
    }
}
