package hk.edu.alrolio.adminplatform.data.network

import hk.edu.alrolio.adminplatform.BuildConfig
import hk.edu.alrolio.adminplatform.data.model.AppNotificationReadAllResponse
import hk.edu.alrolio.adminplatform.data.model.AppNotificationReadResponse
import hk.edu.alrolio.adminplatform.data.model.AssignmentBoardResponse
import hk.edu.alrolio.adminplatform.data.model.BrowserGoogleAuthExchangeRequest
import hk.edu.alrolio.adminplatform.data.model.BrowserGoogleAuthExchangeResponse
import hk.edu.alrolio.adminplatform.data.model.BrowserGoogleAuthStartRequest
import hk.edu.alrolio.adminplatform.data.model.BrowserGoogleAuthStartResponse
import hk.edu.alrolio.adminplatform.data.model.GoogleAuthRequest
import hk.edu.alrolio.adminplatform.data.model.StudentGoogleAuthResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherGoogleAuthResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherLogoutResponse

import java.io.File

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Each request goes through call with a short action label that names the operation.
 */
class ApiClient(
    private val baseUrl: String,
    private val versionName: String = BuildConfig.VERSION_NAME,
) {
    private val service: ApiService

    suspend fun markAppNotificationRead(messageId: Int): AppNotificationReadResponse = call("mark app notification read") {
        service.markAppNotificationRead(messageId)
    }

    suspend fun markAllAppNotificationsRead(): AppNotificationReadAllResponse = call("mark all app notifications read") {
        service.markAllAppNotificationsRead()
    }

    suspend fun assignmentBoard(date: String, classcode: String): AssignmentBoardResponse = call("fetch assignment board") {
        // A blank class code is passed on as null instead of an empty string.
        service.assignmentBoard(date, classcode.ifBlank { null })
    }

    suspend fun uploadAssignmentBoard(
        date: String,
        classcode: String,
        imageFile: File,
    ): AssignmentBoardResponse {
        // The date and class code go as plain UTF-8 text parts next to the image part.
        val textType = "text/plain; charset=utf-8".toMediaType()
        // The MIME type comes only from the file extension, ignoring case, so "Board.PNG" is sent
        // as image/png. Any other extension, or none, is labelled image/jpeg.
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
        // The multipart parts are built before call, so only the service request itself runs
        // inside it.
        return call("upload assignment board") {
            service.uploadAssignmentBoard(
                date.toRequestBody(textType),
                classcode.toRequestBody(textType),
                imagePart,
            )
        }
    }

    suspend fun studentAuthGoogle(
        googleIdToken: String,
        locale: String,
        appVersion: String,
    ): StudentGoogleAuthResponse = call("student Google auth") {
        // Student and teacher sign-in send the same GoogleAuthRequest body. appVersion comes from
        // the caller here, not from versionName.
        service.studentAuthGoogle(GoogleAuthRequest(googleIdToken, locale, appVersion))
    }

    suspend fun startBrowserGoogleAuth(
        role: String,
        locale: String,
        appVersion: String,
    ): BrowserGoogleAuthStartResponse = call("start browser Google auth") {
        service.startBrowserGoogleAuth(BrowserGoogleAuthStartRequest(role, locale, appVersion))
    }

    suspend fun exchangeBrowserGoogleAuth(
        attemptId: String,
        pollToken: String,
    ): BrowserGoogleAuthExchangeResponse = call("check browser Google auth") {
        // Named arguments keep the two string fields from being swapped.
        service.exchangeBrowserGoogleAuth(
            BrowserGoogleAuthExchangeRequest(attemptId = attemptId, pollToken = pollToken)
        )
    }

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

}
