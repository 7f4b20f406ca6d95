package hk.edu.alrolio.adminplatform.data.network

import hk.edu.alrolio.adminplatform.data.model.TeacherMeResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherSOSOptionsResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherSOSSubmitRequest
import hk.edu.alrolio.adminplatform.data.model.TeacherSOSSubmitResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherSOSTicketDetailResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherSOSTicketEventResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherSOSTicketEventsResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherSOSTicketListResponse
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File

class ApiClient {
    private val service = ApiService.create()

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
        // Text fields are plain-text parts so the server reads them as ordinary form values next
        // to the file parts.
        val textType = "text/plain".toMediaType()
        val fields = buildMap {
            // Null ids are left out of the form entirely, because toString() on a null would send
            // the literal text "null".
            if (roomId != null) put("room_id", roomId.toString().toRequestBody(textType))
            put("other_location", otherLocation.toRequestBody(textType))
            put("emergency_type", emergencyType.toRequestBody(textType))
            put("remark", remark.toRequestBody(textType))
            if (studentId != null) put("student_id", studentId.toString().toRequestBody(textType))
        }
        val parts = buildList {
            if (audioFile != null) {
                // The server receives a fixed file name and the declared type audio/mp4, whatever
                // the local file is called or holds.
                add(
                    MultipartBody.Part.createFormData(
                        "audio_attachment",
                        "TTCApp-SOS-voice-note.m4a",
                        audioFile.asRequestBody("audio/mp4".toMediaType())
                    )
                )
            }
            // Likewise always declared as image/jpeg under a fixed name, so the caller must supply
            // JPEG data.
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

    suspend fun teacherSOSTicketEvents(
        ticketId: Int,
        after: Int
    ): TeacherSOSTicketEventsResponse =
        call("load teacher SOS ticket events") { service.teacherSOSTicketEvents(ticketId, after) }

    suspend fun teacherSOSTicketMessage(
        ticketId: Int,
        body: String,
        clientMessageId: String,
        audioFile: File?,
        photoFile: File?
    ): TeacherSOSTicketEventResponse {
        val textType = "text/plain".toMediaType()
        // Both fields are always sent, even when body is empty because the reply is only an
        // attachment.
        val fields = mapOf(
            "body" to body.toRequestBody(textType),
            "client_message_id" to clientMessageId.toRequestBody(textType)
        )
        // Unlike the initial report, a reply always goes out as multipart, even with no
        // attachments and an empty part list.
        val parts = buildList {
            // asRequestBody reads the file only when the request is written, so the file must
            // still exist until the call returns.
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
}
