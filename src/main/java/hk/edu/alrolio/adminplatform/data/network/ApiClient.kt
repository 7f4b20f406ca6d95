/*
 * Wraps a Retrofit ApiService so that each endpoint returns a typed body or throws an
 * ApiException. Most methods build a request object or multipart parts and hand a lambda to
 * call(). call() runs rawCall(), which turns thrown exceptions into network errors, 401 into
 * unauthorized and other failed statuses except 304 into server errors, and then requires a
 * non-null body. fetchRecordChanges uses rawCall() directly so that a bodiless 304 can be read as
 * "unchanged". parentEcaEnrollmentAction does its own status handling so that a failed response
 * whose body parses as an action result is returned instead of thrown. The only shared state is
 * one Gson instance used to read error bodies.
 */
package hk.edu.alrolio.adminplatform.data.network

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonObject
import hk.edu.alrolio.adminplatform.data.model.AppNotificationListResponse
import hk.edu.alrolio.adminplatform.data.model.AppNotificationReadAllResponse
import hk.edu.alrolio.adminplatform.data.model.AppNotificationReadResponse
import hk.edu.alrolio.adminplatform.data.model.AssignmentBoardResponse
import hk.edu.alrolio.adminplatform.data.model.BrowserGoogleAuthExchangeRequest
import hk.edu.alrolio.adminplatform.data.model.BrowserGoogleAuthExchangeResponse
import hk.edu.alrolio.adminplatform.data.model.BrowserGoogleAuthStartRequest
import hk.edu.alrolio.adminplatform.data.model.BrowserGoogleAuthStartResponse
import hk.edu.alrolio.adminplatform.data.model.CardTapFeed
import hk.edu.alrolio.adminplatform.data.model.ConductRecord
import hk.edu.alrolio.adminplatform.data.model.EcaExemptionSubmission
import hk.edu.alrolio.adminplatform.data.model.GoogleAuthRequest
import hk.edu.alrolio.adminplatform.data.model.OTPRequest
import hk.edu.alrolio.adminplatform.data.model.OTPResponse
import hk.edu.alrolio.adminplatform.data.model.ParentEcaEnrollmentActionRequest
import hk.edu.alrolio.adminplatform.data.model.ParentEcaEnrollmentActionResponse
import hk.edu.alrolio.adminplatform.data.model.ParentEcaExemptionResponse
import hk.edu.alrolio.adminplatform.data.model.ParentEcaOverviewResponse
import hk.edu.alrolio.adminplatform.data.model.ParentEcaPaymentInitiateRequest
import hk.edu.alrolio.adminplatform.data.model.ParentEcaPaymentInitiateResponse
import hk.edu.alrolio.adminplatform.data.model.ParentEcaPaymentStatusResponse
import hk.edu.alrolio.adminplatform.data.model.ParentEcaScheduleResponse
import hk.edu.alrolio.adminplatform.data.model.ParentFcmDeviceDeleteRequest
import hk.edu.alrolio.adminplatform.data.model.ParentFcmDeviceDeleteResponse
import hk.edu.alrolio.adminplatform.data.model.ParentFcmDeviceUpsertRequest
import hk.edu.alrolio.adminplatform.data.model.ParentFcmDeviceUpsertResponse
import hk.edu.alrolio.adminplatform.data.model.RecordsResponse
import hk.edu.alrolio.adminplatform.data.model.SchoolCalendarResponse
import hk.edu.alrolio.adminplatform.data.model.StudentGoogleAuthResponse
import hk.edu.alrolio.adminplatform.data.model.StudentPageResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherApproveBulkRequest
import hk.edu.alrolio.adminplatform.data.model.TeacherApproveBulkResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherCreateBulkRequest
import hk.edu.alrolio.adminplatform.data.model.TeacherCreateBulkResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherDeleteRequestActionResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherGoogleAuthResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherGroupOption
import hk.edu.alrolio.adminplatform.data.model.TeacherLogoutResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherMeResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherMisconductMapRow
import hk.edu.alrolio.adminplatform.data.model.TeacherMyClassResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherPendingApprovalsResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherRecordDeleteRequest
import hk.edu.alrolio.adminplatform.data.model.TeacherRecordDeleteResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherRecordListResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherSOSOptionsResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherSOSSubmitRequest
import hk.edu.alrolio.adminplatform.data.model.TeacherSOSSubmitResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherSOSTicketDetailResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherSOSTicketEventResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherSOSTicketEventsResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherSOSTicketListResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherSOSTicketReadRequest
import hk.edu.alrolio.adminplatform.data.model.TeacherSingleApprovalRequest
import hk.edu.alrolio.adminplatform.data.model.TeacherSingleApprovalResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherStudentOption
import hk.edu.alrolio.adminplatform.data.model.TeacherSummonCreateRequest
import hk.edu.alrolio.adminplatform.data.model.TeacherSummonCreateResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherSummonListResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherSummonOptionsResponse
import hk.edu.alrolio.adminplatform.data.model.VerifyOtpRequest
import hk.edu.alrolio.adminplatform.data.model.VerifyOtpResponse
import hk.edu.alrolio.adminplatform.data.model.idOrEmpty
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

/**
 * Because service is internal, code in the same module can call endpoints on it directly, and
 * those calls get none of the error mapping done by call() and rawCall().
 */
class ApiClient(
    internal val service: ApiService,
) {
    /**
     * Used only to read error bodies, in parentEcaEnrollmentAction and parseServerMessage;
     * successful bodies come already converted in the Retrofit Response.
     */
    private val gson = Gson()

    /**
     * The caller's token goes into the Authorization header as "Bearer <token>". A null date is
     * passed to the service unchanged.
     */
    suspend fun cardTaps(token: String, date: String? = null): CardTapFeed {
        return call("fetch card taps") {
            service.cardTaps("Bearer $token", date)
        }
    }

    /**
     * The arguments are copied unchanged into an OTPRequest, so email and phone may both be null
     * when they reach the service.
     */
    suspend fun requestOtp(
        studentNumber: String,
        otpChannel: String,
        email: String?,
        phone: String?,
        lang: String
    ): OTPResponse {
        return call("request OTP") {
            service.requestOtp(
                OTPRequest(
                    studentNumber = studentNumber,
                    otpChannel = otpChannel,
                    email = email,
                    phone = phone,
                    lang = lang
                )
            )
        }
    }

    /**
     * A 401 from the server never comes back as a VerifyOtpResponse. rawCall() throws
     * ApiException.unauthorized() for it first.
     */
    suspend fun verifyOtp(challengeId: String, otp: String): VerifyOtpResponse {
        return call("verify OTP") {
            service.verifyOtp(
                VerifyOtpRequest(
                    challengeId = challengeId,
                    otp = otp
                )
            )
        }
    }

    /**
     * Here term is required, while the teacher profile call below accepts a null term.
     */
    suspend fun fetchStudentPage(lang: String, term: String, limit: Int): StudentPageResponse {
        return call("fetch student page") {
            service.fetchStudentPage(lang = lang, term = term, limit = limit)
        }
    }

    // Retries once after a short pause when the first attempt fails with a network error.
    suspend fun teacherStudentProfile(
        studentNumber: String,
        lang: String,
        term: String?,
        limit: Int
    ): StudentPageResponse {
        // Only the first attempt is guarded; the retry further down has no handler, so at most two
        // requests are made.
        return try {
            loadTeacherStudentProfile(
                studentNumber = studentNumber,
                lang = lang,
                term = term,
                limit = limit
            )
        } catch (error: Throwable) {
            // Cancellation is rethrown as is, so a cancelled coroutine is neither retried nor
            // delayed.
            if (error is CancellationException) {
                throw error
            }
            // Only an ApiException of kind NETWORK counts as transient. Any other kind, and any
            // other exception type, goes straight back to the caller.
            val isTransientNetworkError = error is ApiException && error.kind == ApiException.Kind.NETWORK
            if (!isTransientNetworkError) {
                throw error
            }
            // For example, if the first attempt fails with an IOException, rawCall() reports it as
            // NETWORK, the coroutine waits 220 ms, and the second attempt runs. If that also
            // fails, its exception propagates.
            delay(220)
            loadTeacherStudentProfile(
                studentNumber = studentNumber,
                lang = lang,
                term = term,
                limit = limit
            )
        }
    }

    private suspend fun loadTeacherStudentProfile(
        studentNumber: String,
        lang: String,
        term: String?,
        limit: Int
    ): StudentPageResponse {
        // A blank lang is sent as "en". The timestamp is read inside the lambda, so the retry
        // sends a later value than the first attempt.
        return call("fetch teacher student profile") {
            service.teacherStudentProfile(
                studentNumber = teacherProfilePathSegment(studentNumber),
                lang = lang.ifBlank { "en" },
                term = term,
                limit = limit,
                timestamp = System.currentTimeMillis()
            )
        }
    }

    // The student number as the path segment: surrounding spaces from the caller are dropped.
    private fun teacherProfilePathSegment(studentNumber: String): String = studentNumber.trim()

    /**
     * Uses page and pageSize paging, unlike fetchRecordChanges, which reads forward from an id.
     */
    suspend fun fetchRecords(lang: String, term: String, page: Int, pageSize: Int): RecordsResponse {
        return call("fetch records") {
            service.fetchRecords(lang = lang, term = term, page = page, pageSize = pageSize)
        }
    }

    /**
     * Calls rawCall() rather than call() because a 304 reply has no body, and call() would turn
     * that into an invalid-response error.
     */
    suspend fun fetchRecordChanges(
        sinceId: Long,
        limit: Int,
        language: String,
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

        // On 304 nothing changed, so latestId stays at sinceId and records is empty. The ETag
        // header is copied if present and is null if the server omitted it.
        if (response.code() == 304) {
            return RecordChangesFetchResult(
                latestId = sinceId,
                hasNew = false,
                records = emptyList(),
                etag = response.headers()["ETag"],
                notModified = true,
            )
        }

        // Any other status that rawCall() let through must carry a body.
        val body = response.body() ?: throw ApiException.invalidResponse("Missing response body for record changes")
        val records = body.records.orEmpty()
        // A latestId from the server is used as given. Otherwise the highest record id is used,
        // with ids that are not numeric counted as 0 and the result kept at least sinceId. With
        // sinceId 50 and ids "51", "abc", "53" the result is 53; with the single id "7" it is 50;
        // with no records it is 50.
        val inferredLatestId = body.latestId ?: records
            .maxOfOrNull { it.idOrEmpty().toLongOrNull() ?: 0L }
            ?.let { maxOf(sinceId, it) }
            ?: sinceId
        // If the server omits hasNew, any returned record counts as new.
        val inferredHasNew = body.hasNew ?: records.isNotEmpty()

        // The ETag from this reply is kept so the caller can send it as ifNoneMatch on the next
        // call.
        return RecordChangesFetchResult(
            latestId = inferredLatestId,
            hasNew = inferredHasNew,
            records = records,
            etag = response.headers()["ETag"],
            notModified = false,
        )
    }

    suspend fun fetchParentEcaOverview(lang: String): ParentEcaOverviewResponse {
        return call("fetch ECA overview") { service.fetchParentEcaOverview(lang = lang) }
    }

    /**
     * The Boolean is sent as the integer 1 or 0, not as true or false.
     */
    suspend fun fetchParentEcaSchedule(lang: String, includePayment: Boolean): ParentEcaScheduleResponse {
        return call("fetch ECA schedule") { service.fetchParentEcaSchedule(lang = lang, includePayment = if (includePayment) 1 else 0) }
    }

    /**
     * sync defaults to false, which sends 0. Like includePayment above, it is sent as an integer
     * flag.
     */
    suspend fun fetchParentEcaPaymentStatus(lang: String, sync: Boolean = false): ParentEcaPaymentStatusResponse {
        return call("fetch ECA payment status") {
            service.fetchParentEcaPaymentStatus(lang = lang, sync = if (sync) 1 else 0)
        }
    }

    /**
     * Repeats rawCall()'s exception and 401 mapping inline. The difference is that a failed status
     * whose error body parses as ParentEcaEnrollmentActionResponse is returned to the caller
     * instead of thrown.
     */
    suspend fun parentEcaEnrollmentAction(
        lang: String,
        action: String,
        ecaId: Int? = null,
        enrollId: Int? = null,
        force: Boolean? = null,
    ): ParentEcaEnrollmentActionResponse {
        // The payload is built inside the try, so any exception from building it is also reported
        // as a network error.
        val response = try {
            val payload = ParentEcaEnrollmentActionRequest(
                action = action,
                ecaId = ecaId,
                enrollId = enrollId,
                force = force,
            )
            service.parentEcaEnrollmentAction(lang = lang, body = payload)
        } catch (e: IOException) {
            throw ApiException.network("ECA enrollment action failed: network error", e)
        } catch (t: Throwable) {
            // As in rawCall(), any other Throwable is reported with the NETWORK kind and carries
            // its own message, or "unknown" when it has none.
            throw ApiException.network("ECA enrollment action failed: ${t.message ?: "unknown"}", t)
        }

        // 401 is checked before the error body is read, so an unauthorized reply is never returned
        // as a parsed action result.
        if (response.code() == 401) {
            throw ApiException.unauthorized()
        }

        if (!response.isSuccessful) {
            // The error body is read once here and reused for both the parse attempt and the
            // message.
            val raw = response.errorBody()?.string().orEmpty().trim()
            // An error body may still carry a well-formed action response
            if (raw.isNotBlank()) {
                // A body that does not parse yields null and falls through to the server error
                // below.
                val parsed = runCatching {
                    gson.fromJson(raw, ParentEcaEnrollmentActionResponse::class.java)
                }.getOrNull()
                if (parsed != null) {
                    return parsed
                }
            }

            // For example, a 409 with {"detail":"Full"} becomes "Server error (409): Full". A
            // blank body gives just "Server error (409)".
            val serverMessage = parseServerMessage(raw)
            val message = if (serverMessage.isNotBlank()) {
                "Server error (${response.code()}): $serverMessage"
            } else {
                "Server error (${response.code()})"
            }
            throw ApiException.server(message, response.code())
        }

        // A successful status with no body is an invalid response, not a success.
        return response.body() ?: throw ApiException.invalidResponse("ECA enrollment action failed: empty response body")
    }

    /**
     * lang is passed positionally. The request carries only the payment method and the fpsAppToApp
     * flag.
     */
    suspend fun initiateParentEcaPayment(
        lang: String,
        paymentMethod: String,
        fpsAppToApp: Boolean,
    ): ParentEcaPaymentInitiateResponse = call("initiate ECA payment") {
        service.initiateParentEcaPayment(
            lang,
            ParentEcaPaymentInitiateRequest(
                paymentMethod = paymentMethod,
                fpsAppToApp = fpsAppToApp,
            ),
        )
    }

    /**
     * Sends a multipart form, each text field as its own text/plain part. acknowledgement is
     * always "1". The signature bytes become a PNG data URL, Base64 encoded with NO_WRAP so no
     * line breaks end up inside the value.
     */
    suspend fun submitParentEcaExemption(
        lang: String,
        submission: EcaExemptionSubmission,
    ): ParentEcaExemptionResponse {
        val plain = "text/plain; charset=utf-8".toMediaType()
        val fields = mapOf(
            "trigger_eca_code" to submission.triggerEcaCode.toRequestBody(plain),
            "training_activity" to submission.trainingActivity.toRequestBody(plain),
            "institute_organization" to submission.instituteOrganization.toRequestBody(plain),
            "instructor_coach_name" to submission.instructorCoachName.toRequestBody(plain),
            "training_mode" to submission.trainingMode.toRequestBody(plain),
            "training_mode_other" to submission.trainingModeOther.toRequestBody(plain),
            "parent_guardian_name" to submission.parentGuardianName.toRequestBody(plain),
            "acknowledgement" to "1".toRequestBody(plain),
            "signature_data_url" to "data:image/png;base64,${Base64.encodeToString(submission.signaturePng, Base64.NO_WRAP)}"
                .toRequestBody(plain),
        )
        // Line breaks and quotes would break the multipart Content-Disposition header
        val safeFileName = submission.proofFile.name.replace(Regex("[\\r\\n\\\"]"), "")
        // toMediaType throws IllegalArgumentException for a malformed proofMimeType, and because
        // this runs before call() the caller gets it without ApiException wrapping. asRequestBody
        // reads the file when the request is written, so the file must still exist while call()
        // runs.
        val proof = MultipartBody.Part.createFormData(
            "proof_file",
            safeFileName,
            submission.proofFile.asRequestBody(submission.proofMimeType.toMediaType()),
        )
        return call("submit ECA exemption") {
            service.submitParentEcaExemption(lang, fields, proof)
        }
    }

    /**
     * This endpoint gets no Authorization header from this method, unlike registerAppDevice below.
     */
    suspend fun registerParentFcmDevice(
        token: String,
        appVersion: String,
        locale: String,
        deviceId: String,
    ): ParentFcmDeviceUpsertResponse =
        call("register FCM token") {
            service.registerParentFcmDevice(
                ParentFcmDeviceUpsertRequest(
                    token = token,
                    appVersion = appVersion,
                    locale = locale,
                    deviceId = deviceId,
                ),
            )
        }

    /**
     * The device entry to delete is identified only by the token placed in the request body.
     */
    suspend fun unregisterParentFcmDevice(
        token: String,
    ): ParentFcmDeviceDeleteResponse =
        call("unregister FCM token") {
            service.unregisterParentFcmDevice(ParentFcmDeviceDeleteRequest(token = token))
        }

    /**
     * Two tokens are involved. token goes into the request body with the device details, while
     * accessToken is sent as the Bearer header. cardTapNotifications defaults to true.
     */
    suspend fun registerAppDevice(
        token: String,
        appVersion: String,
        locale: String,
        deviceId: String,
        cardTapNotifications: Boolean = true,
        accessToken: String,
    ): ParentFcmDeviceUpsertResponse =
        call("register app device") {
            service.registerAppDevice(
                "Bearer $accessToken",
                ParentFcmDeviceUpsertRequest(
                    token = token,
                    appVersion = appVersion,
                    locale = locale,
                    deviceId = deviceId,
                    cardTapNotifications = cardTapNotifications,
                ),
            )
        }

    /**
     * As with registration, token is the body value and accessToken the Bearer header.
     */
    suspend fun unregisterAppDevice(
        token: String,
        accessToken: String,
    ): ParentFcmDeviceDeleteResponse =
        call("unregister app device") {
            service.unregisterAppDevice(
                "Bearer $accessToken",
                ParentFcmDeviceDeleteRequest(token = token),
            )
        }

    /**
     * By default it fetches the first page of up to 100 notifications.
     */
    suspend fun appNotifications(page: Int = 1, pageSize: Int = 100): AppNotificationListResponse =
        call("fetch app notifications") {
            service.appNotifications(page = page, pageSize = pageSize)
        }

    /**
     * A null startYear is passed to the service unchanged.
     */
    suspend fun schoolCalendar(startYear: Int?, month: Int): SchoolCalendarResponse =
        call("fetch school calendar") {
            service.schoolCalendar(startYear = startYear, month = month)
        }

    suspend fun markAppNotificationRead(messageId: Int): AppNotificationReadResponse = call("mark app notification read") {
        service.markAppNotificationRead(messageId)
    }

    suspend fun markAllAppNotificationsRead(): AppNotificationReadAllResponse = call("mark all app notifications read") {
        service.markAllAppNotificationsRead()
    }

    /**
     * A blank classcode is sent as null, so the parameter is left off the query.
     */
    suspend fun assignmentBoard(date: String, classcode: String): AssignmentBoardResponse = call("fetch assignment board") {
        service.assignmentBoard(date, classcode.ifBlank { null })
    }

    /**
     * Unlike assignmentBoard, classcode is sent as given here, even when blank.
     */
    suspend fun uploadAssignmentBoard(
        date: String,
        classcode: String,
        imageFile: File,
    ): AssignmentBoardResponse {
        val textType = "text/plain; charset=utf-8".toMediaType()
        // The type comes from the file extension, ignoring case. "PNG" gives image/png and "webp"
        // gives image/webp. Anything else, including "jpg", "heic" or no extension, is sent as
        // image/jpeg.
        val imageType = when (imageFile.extension.lowercase()) {
            "png" -> "image/png".toMediaType()
            "webp" -> "image/webp".toMediaType()
            else -> "image/jpeg".toMediaType()
        }
        // Strip CR, LF and quotes so the file name cannot break the multipart header
        val imagePart = MultipartBody.Part.createFormData(
            name = "image",
            filename = imageFile.name.replace(Regex("[\\r\\n\\\"]"), ""),
            body = imageFile.asRequestBody(imageType),
        )
        // date and classcode go as text parts next to the image part.
        return call("upload assignment board") {
            service.uploadAssignmentBoard(
                date.toRequestBody(textType),
                classcode.toRequestBody(textType),
                imagePart,
            )
        }
    }

    /**
     * GoogleAuthRequest takes its arguments by position: ID token, locale, app version.
     */
    suspend fun studentAuthGoogle(
        googleIdToken: String,
        locale: String,
        appVersion: String,
    ): StudentGoogleAuthResponse = call("student Google auth") {
        service.studentAuthGoogle(GoogleAuthRequest(googleIdToken, locale, appVersion))
    }

    /**
     * The role, locale and app version are packed into the start request. The attempt id and poll
     * token needed by exchangeBrowserGoogleAuth are not read here.
     */
    suspend fun startBrowserGoogleAuth(
        role: String,
        locale: String,
        appVersion: String,
    ): BrowserGoogleAuthStartResponse = call("start browser Google auth") {
        service.startBrowserGoogleAuth(BrowserGoogleAuthStartRequest(role, locale, appVersion))
    }

    /**
     * The attempt id and poll token are sent as given. Errors and an empty body surface through
     * call() as with every other endpoint.
     */
    suspend fun exchangeBrowserGoogleAuth(
        attemptId: String,
        pollToken: String,
    ): BrowserGoogleAuthExchangeResponse = call("check browser Google auth") {
        service.exchangeBrowserGoogleAuth(
            BrowserGoogleAuthExchangeRequest(attemptId = attemptId, pollToken = pollToken)
        )
    }

    /**
     * Same request shape as studentAuthGoogle, sent to the teacher endpoint and read as a
     * TeacherGoogleAuthResponse.
     */
    suspend fun teacherAuthGoogle(
        googleIdToken: String,
        locale: String,
        appVersion: String,
    ): TeacherGoogleAuthResponse = call("teacher Google auth") {
        service.teacherAuthGoogle(GoogleAuthRequest(googleIdToken, locale, appVersion))
    }

    suspend fun teacherLogout(): TeacherLogoutResponse = call("teacher logout") {
        service.teacherLogout()
    }

    suspend fun teacherMe(): TeacherMeResponse = call("teacher me") { service.teacherMe() }

    suspend fun teacherSOSOptions(): TeacherSOSOptionsResponse =
        call("teacher SOS options") { service.teacherSOSOptions() }

    suspend fun teacherSubmitSOS(
        roomId: Int?,
        otherLocation: String,
        emergencyType: String,
        remark: String,
        studentId: Int?,
        audioFile: File?,
        photoFile: File? = null
    ): TeacherSOSSubmitResponse {
        // Without attachments the report is sent as a plain JSON request
        if (audioFile == null && photoFile == null) {
            return call("submit teacher SOS") {
                service.teacherSubmitSOS(
                    TeacherSOSSubmitRequest(
                        roomId,
                        otherLocation,
                        emergencyType,
                        remark,
                        studentId
                    )
                )
            }
        }
        // OkHttp encodes these strings as UTF-8 and adds the charset to a type that names none.
        val textType = "text/plain".toMediaType()
        // Null roomId and studentId are left out of the form. The three text fields are always
        // sent, even when empty.
        val fields = buildMap {
            if (roomId != null) put("room_id", roomId.toString().toRequestBody(textType))
            put("other_location", otherLocation.toRequestBody(textType))
            put("emergency_type", emergencyType.toRequestBody(textType))
            put("remark", remark.toRequestBody(textType))
            if (studentId != null) put("student_id", studentId.toString().toRequestBody(textType))
        }
        // At most two parts are built. They use fixed file names and types, so the local file
        // names are never sent.
        val parts = buildList {
            if (audioFile != null) {
                add(
                    MultipartBody.Part.createFormData(
                        "audio_attachment",
                        "TTCApp-SOS-voice-note.m4a",
                        audioFile.asRequestBody("audio/mp4".toMediaType())
                    )
                )
            }
            if (photoFile != null) {
                add(
                    MultipartBody.Part.createFormData(
                        "photo_attachment",
                        "TTCApp-SOS-photo.jpg",
                        photoFile.asRequestBody("image/jpeg".toMediaType())
                    )
                )
            }
        }
        return call("submit teacher SOS with attachments") {
            service.teacherSubmitSOSWithAttachments(
                fields,
                parts
            )
        }
    }

    suspend fun teacherSOSTickets(): TeacherSOSTicketListResponse =
        call("load teacher SOS tickets") { service.teacherSOSTickets() }

    suspend fun teacherSOSTicket(ticketId: Int): TeacherSOSTicketDetailResponse =
        call("load teacher SOS ticket") { service.teacherSOSTicket(ticketId) }

    /**
     * after is passed through so the server can return only events after that point in the ticket.
     */
    suspend fun teacherSOSTicketEvents(
        ticketId: Int,
        after: Int
    ): TeacherSOSTicketEventsResponse =
        call("load teacher SOS ticket events") { service.teacherSOSTicketEvents(ticketId, after) }

    /**
     * The body and clientMessageId text fields are always sent. parts may be empty, giving a
     * text-only multipart request.
     */
    suspend fun teacherSOSTicketMessage(
        ticketId: Int,
        body: String,
        clientMessageId: String,
        audioFile: File?,
        photoFile: File?
    ): TeacherSOSTicketEventResponse {
        val textType = "text/plain".toMediaType()
        val fields = mapOf(
            "body" to body.toRequestBody(textType),
            "client_message_id" to clientMessageId.toRequestBody(textType)
        )
        val parts = buildList {
            if (audioFile != null) {
                add(
                    MultipartBody.Part.createFormData(
                        "audio_attachment",
                        "TTCApp-SOS-reply.m4a",
                        audioFile.asRequestBody("audio/mp4".toMediaType())
                    )
                )
            }
            if (photoFile != null) {
                add(
                    MultipartBody.Part.createFormData(
                        "photo_attachment",
                        "TTCApp-SOS-reply.jpg",
                        photoFile.asRequestBody("image/jpeg".toMediaType())
                    )
                )
            }
        }
        return call("send teacher SOS ticket message") {
            service.teacherSOSTicketMessage(ticketId, fields, parts)
        }
    }

    /** 老師視角：回寫 ticket 的 read 狀態。 */
    suspend fun teacherSOSTicketRead(ticketId: Int, lastEventId: Int): TeacherSOSTicketEventResponse =
        call("mark teacher SOS ticket read") {
            // lastEventId travels in a JSON request body, not as a path or query value.
            service.teacherSOSTicketRead(ticketId, TeacherSOSTicketReadRequest(lastEventId = lastEventId))
        }

    /** 老師視角：重開 (Reopen)。 */
    suspend fun teacherSOSTicketReopen(ticketId: Int): TeacherSOSTicketEventResponse =
        call("reopen teacher SOS ticket") {
            service.teacherSOSTicketReopen(ticketId)
        }

    /** Student lookup by [query]. Returns matching students, or an empty list when there are none. */
    suspend fun teacherLookupStudents(query: String): List<TeacherStudentOption> {
        // The empty-list fallback covers only null results. An empty body still throws from
        // call().
        val result = call("lookup students") { service.teacherLookupStudents(query) }
        return result.results ?: emptyList()
    }

    /**
     * The teacher's teaching groups. Returns an empty list when the response
     * carries no results.
     */
    suspend fun teacherTeachingGroups(): List<TeacherGroupOption> {
        val result = call("lookup teaching groups") { service.teacherTeachingGroups() }
        return result.results ?: emptyList()
    }

    /**
     * The teacher's class roster.
     *
     * A null or blank [className] is sent as null; [language] is passed through as given.
     */
    suspend fun teacherMyClass(className: String? = null, language: String? = null): TeacherMyClassResponse =
        call("load teacher class") {
            val normalizedClassName = when {
                className == null || className.isBlank() -> null
                else -> className
            }
            service.teacherMyClass(normalizedClassName, language)
        }

    /** Students enrolled in the teaching group [subjectName]. */
    suspend fun teacherGroupStudents(subjectName: String): List<TeacherStudentOption> {
        val result = call("lookup group students") { service.teacherGroupStudents(subjectName) }
        return result.results ?: emptyList()
    }

    /** The teacher's Summon options. */
    suspend fun teacherSummonOptions(): TeacherSummonOptionsResponse =
        call("teacher Summon options") { service.teacherSummonOptions() }

    /** The teacher's issued Summons. */
    suspend fun teacherSummons(): TeacherSummonListResponse =
        call("teacher Summons") { service.teacherSummons() }

    /**
     * batchId is taken out of the body for the service's own argument, and the whole body, batchId
     * included, is sent as well.
     */
    suspend fun teacherCreateSummon(body: TeacherSummonCreateRequest): TeacherSummonCreateResponse =
        call("create teacher Summon") { service.teacherCreateSummon(body.batchId, body) }

    /**
     * .results.orEmpty() runs after call(), so an empty body still throws, while null results give
     * an empty list.
     */
    suspend fun teacherSummonCustomGroupStudents(groupId: Int): List<TeacherStudentOption> =
        call("Summon custom group students") { service.teacherSummonCustomGroupStudents(groupId) }.results.orEmpty()

    suspend fun teacherMisconductMap(): List<TeacherMisconductMapRow> =
        call("lookup misconduct map") { service.teacherMisconductMap() }.results.orEmpty()

    suspend fun teacherRecords(
        query: String,
        status: String,
        mineOnly: Boolean,
        language: String,
        page: Int,
        pageSize: Int,
    ): TeacherRecordListResponse = call("teacher records") {
            // mineOnly is sent as the string "1" or "0", where the ECA calls send integer flags.
            service.teacherRecords(query, status, if (mineOnly) "1" else "0", language, page, pageSize)
        }

    suspend fun teacherPendingApprovals(
        language: String,
        page: Int,
        pageSize: Int,
    ): TeacherPendingApprovalsResponse = call("teacher approvals") {
            service.teacherPendingApprovals(language, page, pageSize)
        }

    suspend fun teacherCreateBulk(
        studentIds: List<Int>,
        misconductId: Int,
        consequence: String,
        incidentDate: String,
        remarks: String,
    ): TeacherCreateBulkResponse = call("teacher create bulk") {
            // The request takes these values positionally, in the order of this method's
            // parameters.
            service.teacherCreateBulk(TeacherCreateBulkRequest(studentIds, misconductId, consequence, incidentDate, remarks))
        }

    suspend fun teacherApproveBulk(recordIds: List<Int>, note: String): TeacherApproveBulkResponse =
        call("teacher approve bulk") {
            service.teacherApproveBulk(TeacherApproveBulkRequest(recordIds, note))
        }

    /**
     * A null note is sent as an empty string, as in the reject and delete methods below.
     */
    suspend fun teacherApproveSingle(recordId: Int, note: String?): TeacherSingleApprovalResponse {
        return call("teacher approve single") {
            service.teacherApproveSingle(
                recordId = recordId,
                body = TeacherSingleApprovalRequest(approvalNote = note.orEmpty())
            )
        }
    }

    suspend fun teacherRejectSingle(recordId: Int, note: String?): TeacherSingleApprovalResponse {
        return call("teacher reject single") {
            service.teacherRejectSingle(
                recordId = recordId,
                body = TeacherSingleApprovalRequest(approvalNote = note.orEmpty())
            )
        }
    }

    /**
     * Reuses TeacherSingleApprovalRequest as the body, so a delete-request decision is sent with
     * the same approvalNote field as a record approval.
     */
    suspend fun teacherApproveDeleteRequest(
        deleteRequestId: Int,
        note: String?
    ): TeacherDeleteRequestActionResponse {
        return call("teacher approve delete request") {
            service.teacherApproveDeleteRequest(
                deleteRequestId = deleteRequestId,
                body = TeacherSingleApprovalRequest(approvalNote = note.orEmpty())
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
                body = TeacherSingleApprovalRequest(approvalNote = note.orEmpty())
            )
        }
    }

    /**
     * Here the note goes into deleteNote, and null becomes an empty string.
     */
    suspend fun teacherDeleteRecord(
        recordId: Int,
        note: String?
    ): TeacherRecordDeleteResponse {
        return call("teacher delete record") {
            service.teacherDeleteRecord(
                recordId = recordId,
                body = TeacherRecordDeleteRequest(deleteNote = note.orEmpty())
            )
        }
    }

    /**
     * Adds the body check on top of rawCall(). For example, an empty teacherMe body fails with
     * "teacher me failed: empty response body". A 304 that rawCall() lets through also ends here
     * as an invalid response, since it has no body.
     */
    private suspend fun <T> call(
        action: String,
        block: suspend () -> Response<T>
    ): T {
        val response = rawCall(action, block)
        return response.body() ?: throw ApiException.invalidResponse("$action failed: empty response body")
    }

    private suspend fun <T> rawCall(
        action: String,
        block: suspend () -> Response<T>
    ): Response<T> {
        // The order of checks matters: thrown exceptions first, then 401, then other failed
        // statuses. So 401 always maps to unauthorized, never to a server error.
        val response = try {
            block()
        } catch (e: IOException) {
            throw ApiException.network("$action failed: network error", e)
        } catch (e: Throwable) {
            // Every non-IO Throwable, whether from the service call or from inside the lambda, is
            // also reported with the NETWORK kind, using its message or "unknown".
            throw ApiException.network("$action failed: ${e.message ?: "unknown"}", e)
        }

        if (response.code() == 401) {
            throw ApiException.unauthorized()
        }

        // A 304 answers only a conditional request (If-None-Match), whose caller reads it as
        // "unchanged", so it is passed on like a success.
        if (!response.isSuccessful && response.code() != 304) {
            // A missing error body becomes an empty string, which parseServerMessage turns into no
            // message.
            val body = response.errorBody()?.string()?.trim().orEmpty()
            val serverMessage = parseServerMessage(body)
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
        // A blank payload gives an empty message, so callers show only the status code.
        if (payload.isBlank()) return ""
        return runCatching {
            // A payload that is not a JSON object, such as an HTML page, makes this throw, and the
            // result is the raw text cut to 300 characters. {"detail":"","message":"Bad term"}
            // gives "Bad term". {"error":"x"} gives the whole payload.
            val json = gson.fromJson(payload, JsonObject::class.java)
            val detail = json.get("detail")?.asString.orEmpty()
            val message = json.get("message")?.asString.orEmpty()
            detail.ifBlank { message }.ifBlank { payload.take(300) }
        }.getOrElse {
            payload.take(300)
        }
    }

    /**
     * latestId is at least sinceId unless the server sent a lower latestId of its own. notModified
     * tells a 304 apart from a 200 that simply had no new records.
     */
    data class RecordChangesFetchResult(
        val latestId: Long,
        val hasNew: Boolean,
        val records: List<ConductRecord>,
        val etag: String?,
        val notModified: Boolean
    )
}
