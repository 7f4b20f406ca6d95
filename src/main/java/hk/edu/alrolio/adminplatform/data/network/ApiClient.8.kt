package hk.edu.alrolio.adminplatform.data.network

import com.google.gson.Gson
import com.google.gson.JsonObject
import hk.edu.alrolio.adminplatform.data.model.ConductRecord
import hk.edu.alrolio.adminplatform.data.model.TeacherDeleteRequestActionResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherRecordDeleteRequest
import hk.edu.alrolio.adminplatform.data.model.TeacherRecordDeleteResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherSingleApprovalRequest
import hk.edu.alrolio.adminplatform.data.model.TeacherSingleApprovalResponse
import java.io.IOException
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit

class ApiClient(
    baseUrl: String,
    okHttpClient: OkHttpClient,
    retrofitBuilder: Retrofit.Builder,
    private val gson: Gson
) {
    val service: ApiService
    suspend fun teacherApproveSingle(recordId: Int, note: String?): TeacherSingleApprovalResponse {
        return call("teacher approve single") {
            service.teacherApproveSingle(
                recordId = recordId,
                request = TeacherSingleApprovalRequest(note = note)
            )
        }
    }

    suspend fun teacherRejectSingle(recordId: Int, note: String?): TeacherSingleApprovalResponse {
        return call("teacher reject single") {
            service.teacherRejectSingle(
                recordId = recordId,
                request = TeacherSingleApprovalRequest(note = note)
            )
        }
    }

    suspend fun teacherApproveDeleteRequest(
        deleteRequestId: Int,
        note: String?
    ): TeacherDeleteRequestActionResponse {
        return call("teacher approve delete request") {
            service.teacherApproveDeleteRequest(
                deleteRequestId = deleteRequestId,
                request = TeacherSingleApprovalRequest(note = note)
            )
        }
    }

    suspend fun teacherRejectDeleteRequest(
        deleteRequestId: Int,
        note: String?
    ): TeacherDeleteRequestActionResponse {
        return call("teacher reject delete request") {
            service.teacherRejectDeleteRequest(
                deleteRequestId = deleteRequestId,
                request = TeacherSingleApprovalRequest(note = note)
            )
        }
    }

    suspend fun teacherDeleteRecord(
        recordId: Int,
        note: String?
    ): TeacherRecordDeleteResponse {
        return call("teacher delete record") {
            service.teacherDeleteRecord(
                recordId = recordId,
                request = TeacherRecordDeleteRequest(note = note)
            )
        }
    }

    private suspend fun <T> call(
        action: String,
        block: suspend () -> Response<T>
    ): T {
        // Network failures, 401s and non-2xx codes are already thrown as ApiException inside
        // rawCall.
        val response = rawCall(action, block)
        // A successful response with no body, such as a 204, is still treated as a failure because
        // every caller expects a parsed result.
        return response.body() ?: throw ApiException.invalidResponse("$action failed: empty response body")
    }

    private suspend fun <T> rawCall(
        action: String,
        block: suspend () -> Response<T>
    ): Response<T> {
        val response = try {
            block()
        } catch (e: IOException) {
            throw ApiException.network("$action failed: network error", e)
        } catch (e: Throwable) {
            // Any other failure from the request is also reported as a network error; an exception
            // without a message reads as "unknown".
            throw ApiException.network("$action failed: ${e.message ?: "unknown"}", e)
        }

        // Checked before the success test, so a 401 becomes an unauthorized error and its body is
        // never parsed.
        if (response.code() == 401) {
            throw ApiException.unauthorized()
        }

        if (!response.isSuccessful) {
            // A missing error body becomes "", which leaves the message without a server detail.
            val body = response.errorBody()?.string()?.trim().orEmpty()
            val serverMessage = parseServerMessage(body)
            // A 500 with {"detail":"Record locked"} gives "Server error (500): Record locked"; an
            // empty body gives "Server error (500)".
            val msg = if (serverMessage.isNotBlank()) {
                "Server error (${response.code()}): $serverMessage"
            } else {
                "Server error (${response.code()})"
            }
            throw ApiException.server(msg, response.code())
        }
        return response
    }

    // Prefers "detail", then "message"; otherwise falls back to the first 300 chars of the raw payload.
    private fun parseServerMessage(payload: String): String {
        if (payload.isBlank()) return ""
        // Payloads that are not a JSON object, or whose "detail"/"message" is not a string, throw
        // here and fall back to the first 300 characters of the raw payload.
        return runCatching {
            val json = gson.fromJson(payload, JsonObject::class.java)
            val detail = json.get("detail")?.asString.orEmpty()
            val message = json.get("message")?.asString.orEmpty()
            detail.ifBlank { message }.ifBlank { payload.take(300) }
        }.getOrElse {
            payload.take(300)
        }
    }

    data class RecordChangesFetchResult(
        val latestId: Long,
        val hasNew: Boolean,
        val records: List<ConductRecord>,
        val etag: String?,
        val notModified: Boolean
    )
}
