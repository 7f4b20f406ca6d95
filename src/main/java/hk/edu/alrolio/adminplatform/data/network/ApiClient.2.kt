package hk.edu.alrolio.adminplatform.data.network

import com.google.gson.Gson
import hk.edu.alrolio.adminplatform.data.model.ParentEcaEnrollmentActionRequest
import hk.edu.alrolio.adminplatform.data.model.ParentEcaEnrollmentActionResponse
import hk.edu.alrolio.adminplatform.data.model.ParentEcaOverviewResponse
import hk.edu.alrolio.adminplatform.data.model.ParentEcaPaymentStatusResponse
import hk.edu.alrolio.adminplatform.data.model.ParentEcaScheduleResponse
import hk.edu.alrolio.adminplatform.data.model.idOrEmpty
import java.io.IOException

class ApiClient(
    private val service: ApiService,
) {
    private val gson = Gson()

    suspend fun fetchRecordChanges(
        sinceId: Long,
        limit: Int,
        language: String?,
        ifNoneMatch: String?,
    ): RecordChangesFetchResult {
        val response = rawCall("fetch record changes") {
            service.fetchRecordChanges(
                sinceId = sinceId,
                limit = limit,
                language = language,
                ifNoneMatch = ifNoneMatch,
            )
        }

        // A 304 carries no body, so the cursor stays at sinceId and only the ETag is passed on for
        // the next conditional request.
        if (response.code() == 304) {
            return RecordChangesFetchResult(
                latestId = sinceId,
                hasNew = false,
                records = emptyList(),
                eTag = response.headers()["ETag"],
                notModified = true,
            )
        }

        val body = response.body() ?: throw ApiException.invalidResponse("Missing response body for record changes")
        val records = body.records.orEmpty()
        // When the server omits latestId, take the highest numeric record id but never go below
        // sinceId. Non-numeric ids count as 0, and an empty list keeps sinceId. For example,
        // sinceId 10 with ids "12", "abc" and "9" gives 12.
        val inferredLatestId = body.latestId ?: records
            .maxOfOrNull { it.idOrEmpty().toLongOrNull() ?: 0L }
            ?.let { maxOf(sinceId, it) }
            ?: sinceId
        // The server's hasNew flag wins. Without it, any returned record counts as new.
        val inferredHasNew = body.hasNew ?: records.isNotEmpty()

        return RecordChangesFetchResult(
            latestId = inferredLatestId,
            hasNew = inferredHasNew,
            records = records,
            eTag = response.headers()["ETag"],
            notModified = false,
        )
    }

    suspend fun fetchParentEcaOverview(lang: String): ParentEcaOverviewResponse {
        return call("fetch ECA overview") { service.fetchParentEcaOverview(lang = lang) }
    }

    suspend fun fetchParentEcaSchedule(lang: String, includePayment: Boolean): ParentEcaScheduleResponse {
        return call("fetch ECA schedule") { service.fetchParentEcaSchedule(lang = lang, include = if (includePayment) 1 else 0) }
    }

    suspend fun fetchParentEcaPaymentStatus(lang: String, sync: Boolean = false): ParentEcaPaymentStatusResponse {
        return call("fetch ECA payment status") {
            service.fetchParentEcaPaymentStatus(lang = lang, sync = if (sync) 1 else 0)
        }
    }

    suspend fun parentEcaEnrollmentAction(
        lang: String?,
        action: String?,
        ecaId: Int? = null,
        enrollId: Int? = null,
        force: Boolean? = null,
    ): ParentEcaEnrollmentActionResponse {
        // Any failure while building or sending the request, not only I/O, becomes a network
        // ApiException.
        val response = try {
            val payload = ParentEcaEnrollmentActionRequest(
                action = action,
                ecaId = ecaId,
                enrollId = enrollId,
                force = force,
            )
            service.parentEcaEnrollmentAction(lang = lang, request = payload)
        } catch (e: IOException) {
            throw ApiException.network("ECA enrollment action failed: network error", e)
        } catch (t: Throwable) {
            throw ApiException.network("ECA enrollment action failed: ${t.message ?: "unknown"}", t)
        }

        // This is checked before isSuccessful so a 401 raises unauthorized and its body is never
        // read as an action response or a server error.
        if (response.code() == 401) {
            throw ApiException.unauthorized()
        }

        if (!response.isSuccessful) {
            val raw = response.errorBody()?.string().orEmpty().trim()
            // An error body may still carry a well-formed action response
            if (raw.isNotBlank()) {
                // If the body does not parse, fall through to the generic server error below.
                val parsed = runCatching {
                    gson.fromJson(raw, ParentEcaEnrollmentActionResponse::class.java)
                }.getOrNull()
                if (parsed != null) {
                    return parsed
                }
            }

            val serverMessage = parseServerMessage(raw)
            val message = if (serverMessage.isNotBlank()) {
                "Server error (${response.code()}): $serverMessage"
            } else {
                "Server error (${response.code()})"
            }
            throw ApiException.server(message, response.code())
        }

        return response.body() ?: throw ApiException.invalidResponse("ECA enrollment action failed: empty response body")
    }

}
