/*
 * Declares the HTTP endpoints the app calls, for Retrofit to turn into a working client: parent,
 * student and teacher routes under /erecord, browser sign-in under /econduct, and shared routes
 * under /ttcapp. Each method is a suspend function returning a retrofit2 Response, so a non-2xx
 * status does not throw: callers must check isSuccessful or code and read errorBody themselves,
 * while network failures still throw. Every path starts with "/", which Retrofit resolves against
 * the host of the base URL, so any path in the base URL is dropped. Bodies go through the
 * converter the Retrofit instance was built with.
 */
package hk.edu.alrolio.adminplatform.data.network

import hk.edu.alrolio.adminplatform.data.model.AppNotificationListResponse
import hk.edu.alrolio.adminplatform.data.model.AppNotificationReadAllResponse
import hk.edu.alrolio.adminplatform.data.model.AppNotificationReadResponse
import hk.edu.alrolio.adminplatform.data.model.AssignmentBoardResponse
import hk.edu.alrolio.adminplatform.data.model.BrowserGoogleAuthExchangeRequest
import hk.edu.alrolio.adminplatform.data.model.BrowserGoogleAuthExchangeResponse
import hk.edu.alrolio.adminplatform.data.model.BrowserGoogleAuthStartRequest
import hk.edu.alrolio.adminplatform.data.model.BrowserGoogleAuthStartResponse
import hk.edu.alrolio.adminplatform.data.model.CardTapFeed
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
import hk.edu.alrolio.adminplatform.data.model.RecordChangesResponse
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
import hk.edu.alrolio.adminplatform.data.model.TeacherLookupResponse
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

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit builds the implementation at runtime, so each annotation is the whole contract. A wrong
 * path, query name or part name only shows up as a server error when the request runs.
 */
interface ApiService {
    /**
     * Asks for the host root and gets the raw ResponseBody with no converter, so any status or
     * content can be inspected without parsing.
     */
    @GET("/")
    suspend fun healthCheck(): Response<ResponseBody>

    /**
     * Parent sign-in takes two calls: this one, then verifyOtp with what it returns. Neither call
     * takes an Authorization header here.
     */
    @POST("/erecord/api/v1/parent/auth/request-otp/")
    suspend fun requestOtp(@Body body: OTPRequest): Response<OTPResponse>

    @POST("/erecord/api/v1/parent/auth/verify-otp/")
    suspend fun verifyOtp(@Body body: VerifyOtpRequest): Response<VerifyOtpResponse>

    /**
     * Shares its request and response types with registerAppDevice under /ttcapp, so a change to
     * those models affects both device endpoints.
     */
    @POST("/erecord/api/v1/parent/me/devices/fcm-token/")
    suspend fun registerParentFcmDevice(
        @Body body: ParentFcmDeviceUpsertRequest,
    ): Response<ParentFcmDeviceUpsertResponse>

    @HTTP(method = "DELETE", path = "/erecord/api/v1/parent/me/devices/fcm-token/", hasBody = true)
    suspend fun unregisterParentFcmDevice(
        @Body body: ParentFcmDeviceDeleteRequest,
    ): Response<ParentFcmDeviceDeleteResponse>

    /**
     * Every query value is sent as given. An empty string still sends the key with an empty value;
     * only null leaves a key off.
     */
    @GET("/erecord/api/v1/parent/me/student-page/")
    suspend fun fetchStudentPage(
        @Query("lang") lang: String,
        @Query("term") term: String,
        @Query("limit") limit: Int,
    ): Response<StudentPageResponse>

    /**
     * Paged list: page and page_size go to the server as they are, with no range check in the
     * client.
     */
    @GET("/erecord/api/v1/parent/me/records/")
    suspend fun fetchRecords(
        @Query("lang") lang: String,
        @Query("term") term: String,
        @Query("page") page: Int,
        @Query("page_size") pageSize: Int,
    ): Response<RecordsResponse>

    /**
     * If-None-Match makes this a conditional request. A 304 reply falls outside 200..299, so
     * Retrofit returns it as a non-successful Response, and callers must check the code before
     * treating it as a failure. A null ifNoneMatch omits the header.
     */
    @GET("/erecord/api/v1/parent/me/records/changes/")
    suspend fun fetchRecordChanges(
        @Query("since_id") sinceId: Long,
        @Query("limit") limit: Int,
        @Query("lang") language: String,
        @Header("If-None-Match") ifNoneMatch: String? = null,
    ): Response<RecordChangesResponse>

    @GET("/erecord/api/v1/parent/me/eca/overview/")
    suspend fun fetchParentEcaOverview(
        @Query("lang") lang: String,
    ): Response<ParentEcaOverviewResponse>

    /**
     * Kotlin defaults on interface methods are filled in before Retrofit sees the call. So
     * include_payment=1 is always sent unless the caller passes another value.
     */
    @GET("/erecord/api/v1/parent/me/eca/schedule/")
    suspend fun fetchParentEcaSchedule(
        @Query("lang") lang: String,
        @Query("include_payment") includePayment: Int = 1,
    ): Response<ParentEcaScheduleResponse>

    /**
     * sync defaults to 0 and is still sent explicitly, as sync=0, on every call that leaves it
     * out.
     */
    @GET("/erecord/api/v1/parent/me/eca/payment/status/")
    suspend fun fetchParentEcaPaymentStatus(
        @Query("lang") lang: String,
        @Query("sync") sync: Int = 0,
    ): Response<ParentEcaPaymentStatusResponse>

    @Multipart
    @POST("/erecord/api/v1/parent/me/eca/exemption/")
    suspend fun submitParentEcaExemption(
        @Query("lang") lang: String,
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part proofFile: MultipartBody.Part,
    ): Response<ParentEcaExemptionResponse>

    /**
     * lang travels in the query string while the action itself is the JSON body. Both are needed
     * on the same call.
     */
    @POST("/erecord/api/v1/parent/me/eca/enrollment/action/")
    suspend fun parentEcaEnrollmentAction(
        @Query("lang") lang: String,
        @Body body: ParentEcaEnrollmentActionRequest,
    ): Response<ParentEcaEnrollmentActionResponse>

    @POST("/erecord/api/v1/parent/me/eca/payment/initiate/")
    suspend fun initiateParentEcaPayment(
        @Query("lang") lang: String,
        @Body body: ParentEcaPaymentInitiateRequest,
    ): Response<ParentEcaPaymentInitiateResponse>

    /**
     * Student and teacher sign-in share the GoogleAuthRequest body but post to different paths and
     * return different response types.
     */
    @POST("/erecord/api/v1/student/auth/google/")
    suspend fun studentAuthGoogle(
        @Body body: GoogleAuthRequest
    ): Response<StudentGoogleAuthResponse>

    @POST("/erecord/api/v1/teacher/auth/google/")
    suspend fun teacherAuthGoogle(
        @Body body: GoogleAuthRequest
    ): Response<TeacherGoogleAuthResponse>

    /**
     * Browser sign-in runs in two steps: start first, then exchange with the result. Both are
     * under /econduct, unlike the other auth routes.
     */
    @POST("/econduct/api/v1/mobile-auth/google/start/")
    suspend fun startBrowserGoogleAuth(
        @Body body: BrowserGoogleAuthStartRequest,
    ): Response<BrowserGoogleAuthStartResponse>

    /**
     * The second step of the browser flow. Its request model carries whatever the start step and
     * browser return produced.
     */
    @POST("/econduct/api/v1/mobile-auth/google/exchange/")
    suspend fun exchangeBrowserGoogleAuth(
        @Body body: BrowserGoogleAuthExchangeRequest,
    ): Response<BrowserGoogleAuthExchangeResponse>

    /**
     * POST with no body: Retrofit sends an empty request body.
     */
    @POST("/erecord/api/v1/teacher/auth/logout/")
    suspend fun teacherLogout(): Response<TeacherLogoutResponse>

    @GET("/erecord/api/v1/teacher/me/")
    suspend fun teacherMe(): Response<TeacherMeResponse>

    /**
     * TeacherLookupResponse is one generic wrapper reused for group, misconduct-map and student
     * rows. Changing its shape affects all four lookup methods and
     * teacherSummonCustomGroupStudents.
     */
    @GET("/erecord/api/v1/teacher/lookups/teaching-groups/")
    suspend fun teacherTeachingGroups(): Response<TeacherLookupResponse<TeacherGroupOption>>

    @GET("/erecord/api/v1/teacher/lookups/misconduct-map/")
    suspend fun teacherMisconductMap(): Response<TeacherLookupResponse<TeacherMisconductMapRow>>

    /**
     * subjectName is query-encoded by Retrofit, so spaces or symbols in it are escaped rather than
     * breaking the URL.
     */
    @GET("/erecord/api/v1/teacher/lookups/group-students/")
    suspend fun teacherGroupStudents(
        @Query("subject_name") subjectName: String,
    ): Response<TeacherLookupResponse<TeacherStudentOption>>

    @GET("/erecord/api/v1/teacher/lookups/students/autocomplete/")
    suspend fun teacherLookupStudents(
        @Query("q") query: String,
    ): Response<TeacherLookupResponse<TeacherStudentOption>>

    /**
     * Sends many records in one JSON body and gets back one TeacherCreateBulkResponse for the
     * whole batch.
     */
    @POST("/erecord/api/v1/teacher/records/create-bulk/")
    suspend fun teacherCreateBulk(
        @Body body: TeacherCreateBulkRequest,
    ): Response<TeacherCreateBulkResponse>

    /**
     * Same paging pattern as fetchRecords, with the language passed as lang.
     */
    @GET("/erecord/api/v1/teacher/approvals/pending/")
    suspend fun teacherPendingApprovals(
        @Query("lang") language: String,
        @Query("page") page: Int,
        @Query("page_size") pageSize: Int,
    ): Response<TeacherPendingApprovalsResponse>

    @POST("/erecord/api/v1/teacher/approvals/approve-bulk/")
    suspend fun teacherApproveBulk(
        @Body body: TeacherApproveBulkRequest,
    ): Response<TeacherApproveBulkResponse>

    /**
     * teacherApproveSingle and teacherRejectSingle differ only in the last path segment and share
     * TeacherSingleApprovalRequest. Swapping them flips the outcome without any type error.
     */
    @POST("/erecord/api/v1/teacher/approvals/{recordId}/approve/")
    suspend fun teacherApproveSingle(
        @Path("recordId") recordId: Int,
        @Body body: TeacherSingleApprovalRequest,
    ): Response<TeacherSingleApprovalResponse>

    @POST("/erecord/api/v1/teacher/approvals/{recordId}/reject/")
    suspend fun teacherRejectSingle(
        @Path("recordId") recordId: Int,
        @Body body: TeacherSingleApprovalRequest,
    ): Response<TeacherSingleApprovalResponse>

    /**
     * Delete requests have their own id space and path, separate from record ids, though they
     * reuse the same approval request body.
     */
    @POST("/erecord/api/v1/teacher/delete-requests/{deleteRequestId}/approve/")
    suspend fun teacherApproveDeleteRequest(
        @Path("deleteRequestId") deleteRequestId: Int,
        @Body body: TeacherSingleApprovalRequest,
    ): Response<TeacherDeleteRequestActionResponse>

    @POST("/erecord/api/v1/teacher/delete-requests/{deleteRequestId}/reject/")
    suspend fun teacherRejectDeleteRequest(
        @Path("deleteRequestId") deleteRequestId: Int,
        @Body body: TeacherSingleApprovalRequest,
    ): Response<TeacherDeleteRequestActionResponse>

    /**
     * Deletion is a POST to a /delete/ subpath, not an HTTP DELETE. recordId is filled into the
     * path.
     */
    @POST("/erecord/api/v1/teacher/records/{recordId}/delete/")
    suspend fun teacherDeleteRecord(
        @Path("recordId") recordId: Int,
        @Body body: TeacherRecordDeleteRequest,
    ): Response<TeacherRecordDeleteResponse>

    /**
     * A null class (the first load) or lang leaves that parameter off the query.
     */
    @GET("/erecord/api/v1/teacher/my-class/")
    suspend fun teacherMyClass(
        @Query("class") className: String?,
        @Query("lang") language: String?,
    ): Response<TeacherMyClassResponse>

    /**
     * Retrofit percent-encodes studentNumber in the path, so a "/" in it cannot add a path
     * segment.
     * A null term leaves it off the query; timestamp, when given, is sent as "_ts" so that no cache
     * between app and server answers a repeated request.
     */
    @GET("/erecord/api/v1/teacher/students/{studentNumber}/profile/")
    suspend fun teacherStudentProfile(
        @Path("studentNumber") studentNumber: String,
        @Query("lang") lang: String,
        @Query("term") term: String?,
        @Query("limit") limit: Int,
        @Query("_ts") timestamp: Long? = null,
    ): Response<StudentPageResponse>

    /**
     * All filters are non-null Strings, so each key is always present in the query, even when its
     * value is empty. mine is a String rather than a Boolean.
     */
    @GET("/erecord/api/v1/teacher/records/")
    suspend fun teacherRecords(
        @Query("q") query: String,
        @Query("status") status: String,
        @Query("mine") mine: String,
        @Query("lang") language: String,
        @Query("page") page: Int,
        @Query("page_size") pageSize: Int,
    ): Response<TeacherRecordListResponse>

    @GET("/erecord/api/v1/teacher/summons/options/")
    suspend fun teacherSummonOptions(): Response<TeacherSummonOptionsResponse>

    @GET("/erecord/api/v1/teacher/summons/")
    suspend fun teacherSummons(): Response<TeacherSummonListResponse>

    @GET("/erecord/api/v1/teacher/summons/groups/{groupId}/students/")
    suspend fun teacherSummonCustomGroupStudents(
        @Path("groupId") groupId: Int,
    ): Response<TeacherLookupResponse<TeacherStudentOption>>

    /**
     * A null idempotencyKey leaves the Idempotency-Key header off. Sending the same key again on a
     * retry lets the server spot the repeat request.
     */
    @POST("/erecord/api/v1/teacher/summons/")
    suspend fun teacherCreateSummon(
        @Header("Idempotency-Key") idempotencyKey: String?,
        @Body body: TeacherSummonCreateRequest,
    ): Response<TeacherSummonCreateResponse>

    @GET("/erecord/api/v1/teacher/sos/options/")
    suspend fun teacherSOSOptions(): Response<TeacherSOSOptionsResponse>

    /**
     * With no arguments this requests page 1 with 50 items per page.
     */
    @GET("/erecord/api/v1/teacher/sos/tickets/")
    suspend fun teacherSOSTickets(
        @Query("page") page: Int = 1,
        @Query("page_size") pageSize: Int = 50,
    ): Response<TeacherSOSTicketListResponse>

    /**
     * Same path as teacherSubmitSOSWithAttachments: this one sends JSON, the other sends multipart
     * form parts. Callers choose by whether files are attached.
     */
    @POST("/erecord/api/v1/teacher/sos/")
    suspend fun teacherSubmitSOS(
        @Body body: TeacherSOSSubmitRequest,
    ): Response<TeacherSOSSubmitResponse>

    /**
     * Each element of attachments is added as its own part. An empty list adds no file parts, and
     * only the fields map is sent.
     */
    @Multipart
    @POST("/erecord/api/v1/teacher/sos/")
    suspend fun teacherSubmitSOSWithAttachments(
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part attachments: List<MultipartBody.Part>,
    ): Response<TeacherSOSSubmitResponse>

    @GET("/erecord/api/v1/teacher/sos/tickets/{ticketId}/")
    suspend fun teacherSOSTicket(
        @Path("ticketId") ticketId: Int,
    ): Response<TeacherSOSTicketDetailResponse>

    /**
     * after is sent on every call; the server returns the events that follow that value.
     */
    @GET("/erecord/api/v1/teacher/sos/tickets/{ticketId}/events/")
    suspend fun teacherSOSTicketEvents(
        @Path("ticketId") ticketId: Int,
        @Query("after") after: Int,
    ): Response<TeacherSOSTicketEventsResponse>

    /**
     * Posts a ticket message as multipart form data, text fields plus optional files, the same way
     * teacherSubmitSOSWithAttachments does.
     */
    @Multipart
    @POST("/erecord/api/v1/teacher/sos/tickets/{ticketId}/messages/")
    suspend fun teacherSOSTicketMessage(
        @Path("ticketId") ticketId: Int,
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part attachments: List<MultipartBody.Part>,
    ): Response<TeacherSOSTicketEventResponse>

    /**
     * With the default emptyMap() the body holds no fields. Callers may pass string fields when
     * needed.
     */
    @POST("/erecord/api/v1/teacher/sos/tickets/{ticketId}/reopen/")
    suspend fun teacherSOSTicketReopen(
        @Path("ticketId") ticketId: Int,
        @Body body: Map<String, String> = emptyMap(),
    ): Response<TeacherSOSTicketEventResponse>

    @POST("/erecord/api/v1/teacher/sos/tickets/{ticketId}/read/")
    suspend fun teacherSOSTicketRead(
        @Path("ticketId") ticketId: Int,
        @Body body: TeacherSOSTicketReadRequest,
    ): Response<TeacherSOSTicketEventResponse>

    /**
     * A null classcode leaves it off the query, while date is always sent.
     */
    @GET("/ttcapp/api/v1/assignment-board/")
    suspend fun assignmentBoard(
        @Query("date") date: String,
        @Query("classcode") classcode: String?,
    ): Response<AssignmentBoardResponse>

    /**
     * GET and POST share the same path and response type. Part names assignment_date and classcode
     * are fixed here, and a null classcode part is skipped by Retrofit.
     */
    @Multipart
    @POST("/ttcapp/api/v1/assignment-board/")
    suspend fun uploadAssignmentBoard(
        @Part("assignment_date") assignmentDate: RequestBody,
        @Part("classcode") classcode: RequestBody?,
        @Part image: MultipartBody.Part,
    ): Response<AssignmentBoardResponse>

    /**
     * The caller supplies the whole Authorization value on each call. A null date is omitted from
     * the query.
     */
    @GET("/ttcapp/api/v1/me/card-taps/")
    suspend fun cardTaps(
        @Header("Authorization") authorization: String,
        @Query("date") date: String?,
    ): Response<CardTapFeed>

    /**
     * Paged message list. The same path family gets read-state updates from the two POST methods
     * below.
     */
    @GET("/ttcapp/api/v1/me/messages/")
    suspend fun appNotifications(
        @Query("page") page: Int,
        @Query("page_size") pageSize: Int,
    ): Response<AppNotificationListResponse>

    /**
     * Marks one message by its id in the path; markAllAppNotificationsRead below does all of them
     * in one call with no body.
     */
    @POST("/ttcapp/api/v1/me/messages/{messageId}/read/")
    suspend fun markAppNotificationRead(
        @Path("messageId") messageId: Int,
    ): Response<AppNotificationReadResponse>

    @POST("/ttcapp/api/v1/me/messages/read-all/")
    suspend fun markAllAppNotificationsRead(): Response<AppNotificationReadAllResponse>

    /**
     * Reuses the parent device request and response types, but under /ttcapp and with an explicit
     * Authorization header from the caller.
     */
    @POST("/ttcapp/api/v1/me/devices/")
    suspend fun registerAppDevice(
        @Header("Authorization") authorization: String,
        @Body body: ParentFcmDeviceUpsertRequest,
    ): Response<ParentFcmDeviceUpsertResponse>

    @HTTP(method = "DELETE", path = "/ttcapp/api/v1/me/devices/", hasBody = true)
    suspend fun unregisterAppDevice(
        @Header("Authorization") authorization: String,
        @Body body: ParentFcmDeviceDeleteRequest,
    ): Response<ParentFcmDeviceDeleteResponse>

    /**
     * The query key is "year" although the parameter is startYear. A null startYear leaves year
     * off the query, while month is always sent.
     */
    @GET("/ttcapp/api/v1/me/calendar/")
    suspend fun schoolCalendar(
        @Query("year") startYear: Int?,
        @Query("month") month: Int,
    ): Response<SchoolCalendarResponse>
}
