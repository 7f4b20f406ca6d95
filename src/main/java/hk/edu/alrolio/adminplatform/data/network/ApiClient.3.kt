package hk.edu.alrolio.adminplatform.data.network

import android.util.Base64
import hk.edu.alrolio.adminplatform.data.model.AppNotificationListResponse
import hk.edu.alrolio.adminplatform.data.model.EcaExemptionSubmission
import hk.edu.alrolio.adminplatform.data.model.ParentEcaExemptionResponse
import hk.edu.alrolio.adminplatform.data.model.ParentEcaPaymentInitiateRequest
import hk.edu.alrolio.adminplatform.data.model.ParentEcaPaymentInitiateResponse
import hk.edu.alrolio.adminplatform.data.model.ParentFcmDeviceDeleteRequest
import hk.edu.alrolio.adminplatform.data.model.ParentFcmDeviceDeleteResponse
import hk.edu.alrolio.adminplatform.data.model.ParentFcmDeviceUpsertRequest
import hk.edu.alrolio.adminplatform.data.model.ParentFcmDeviceUpsertResponse
import hk.edu.alrolio.adminplatform.data.model.SchoolCalendarResponse
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class ApiClient {
    private val service: ApiService

    suspend fun initiateParentEcaPayment(
        lang: String,
        paymentMethod: String,
        fpsAppToApp: Boolean,
    ): ParentEcaPaymentInitiateResponse = call("initiate ECA payment") {
        service.initiateParentEcaPayment(
            lang,
            ParentEcaPaymentInitiateRequest(
                payment_method = paymentMethod,
                fps_app_to_app = fpsAppToApp,
            ),
        )
    }

    suspend fun submitParentEcaExemption(
        lang: String,
        submission: EcaExemptionSubmission,
    ): ParentEcaExemptionResponse {
        // Each text field goes as its own plain-text part, and the charset lets the server read
        // non-ASCII values as UTF-8.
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
        // The proof file is read from disk as the body is written, not loaded up front.
        // toMediaType throws on a malformed proofMimeType here, before any request is made.
        val proof = MultipartBody.Part.createFormData(
            "proof_file",
            safeFileName,
            submission.proofFile.asRequestBody(submission.proofMimeType.toMediaType()),
        )
        return call("submit ECA exemption") {
            service.submitParentEcaExemption(lang, fields, proof)
        }
    }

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
                    app_version = appVersion,
                    locale = locale,
                    device_id = deviceId,
                ),
            )
        }

    suspend fun unregisterParentFcmDevice(
        token: String,
    ): ParentFcmDeviceDeleteResponse =
        call("unregister FCM token") {
            service.unregisterParentFcmDevice(ParentFcmDeviceDeleteRequest(token = token))
        }

    /**
     * cardTapNotifications has a default but comes before the required accessToken, so callers
     * that leave it out must pass accessToken by name.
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
            // The app-device endpoints take the access token per call, sent as a "Bearer <token>"
            // Authorization value.
            service.registerAppDevice(
                "Bearer $accessToken",
                ParentFcmDeviceUpsertRequest(
                    token = token,
                    app_version = appVersion,
                    locale = locale,
                    device_id = deviceId,
                    card_tap_notifications = cardTapNotifications,
                ),
            )
        }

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
     * With no arguments this fetches only the first page of up to 100 notifications.
     */
    suspend fun appNotifications(page: Int = 1, pageSize: Int = 100): AppNotificationListResponse =
        call("fetch app notifications") {
            service.appNotifications(page = page, pageSize = pageSize)
        }

    suspend fun schoolCalendar(startYear: Int?, month: Int): SchoolCalendarResponse =
        call("fetch school calendar") {
            // A null startYear is passed through as is.
            service.schoolCalendar(startYear = startYear, month = month)
        }
}
