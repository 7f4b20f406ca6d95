/*
 * Sits between callers and ApiClient and manages the bearer token kept in the given
 * AuthTokenHolder. Every method with a token parameter, except cardTaps, first stores that token
 * in the holder and then delegates. The sign-in steps (OTP request and check, Google and browser
 * Google auth) clear the holder instead. The holder is shared state: a token set by one method
 * stays there after it returns, until another method replaces it or clears it. Apart from a few
 * fixed values, arguments pass to ApiClient unchanged, and its results and exceptions reach the
 * caller unaltered.
 */
package hk.edu.alrolio.adminplatform.data

import hk.edu.alrolio.adminplatform.data.model.AppNotificationListResponse
import hk.edu.alrolio.adminplatform.data.model.AppNotificationReadAllResponse
import hk.edu.alrolio.adminplatform.data.model.AppNotificationReadResponse
import hk.edu.alrolio.adminplatform.data.model.AssignmentBoardResponse
import hk.edu.alrolio.adminplatform.data.model.BrowserGoogleAuthExchangeResponse
import hk.edu.alrolio.adminplatform.data.model.BrowserGoogleAuthStartResponse
import hk.edu.alrolio.adminplatform.data.model.CardTapFeed
import hk.edu.alrolio.adminplatform.data.model.EcaExemptionSubmission
import hk.edu.alrolio.adminplatform.data.model.OTPResponse
import hk.edu.alrolio.adminplatform.data.model.ParentEcaEnrollmentActionResponse
import hk.edu.alrolio.adminplatform.data.model.ParentEcaExemptionResponse
import hk.edu.alrolio.adminplatform.data.model.ParentEcaOverviewResponse
import hk.edu.alrolio.adminplatform.data.model.ParentEcaPaymentInitiateResponse
import hk.edu.alrolio.adminplatform.data.model.ParentEcaPaymentStatusResponse
import hk.edu.alrolio.adminplatform.data.model.ParentEcaScheduleResponse
import hk.edu.alrolio.adminplatform.data.model.ParentFcmDeviceDeleteResponse
import hk.edu.alrolio.adminplatform.data.model.ParentFcmDeviceUpsertResponse
import hk.edu.alrolio.adminplatform.data.model.RecordsResponse
import hk.edu.alrolio.adminplatform.data.model.SchoolCalendarResponse
import hk.edu.alrolio.adminplatform.data.model.StudentGoogleAuthResponse
import hk.edu.alrolio.adminplatform.data.model.StudentPageResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherApproveBulkResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherCreateBulkResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherDeleteRequestActionResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherGoogleAuthResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherGroupOption
import hk.edu.alrolio.adminplatform.data.model.TeacherLogoutResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherMeResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherMisconductMapRow
import hk.edu.alrolio.adminplatform.data.model.TeacherMyClassResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherPendingApprovalsResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherRecordDeleteResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherRecordListResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherSOSOptionsResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherSOSSubmitResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherSOSTicketDetailResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherSOSTicketEventResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherSOSTicketEventsResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherSOSTicketListResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherSingleApprovalResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherStudentOption
import hk.edu.alrolio.adminplatform.data.model.TeacherSummonCreateRequest
import hk.edu.alrolio.adminplatform.data.model.TeacherSummonCreateResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherSummonListResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherSummonOptionsResponse
import hk.edu.alrolio.adminplatform.data.model.VerifyOtpResponse
import hk.edu.alrolio.adminplatform.data.network.ApiClient
import hk.edu.alrolio.adminplatform.data.network.ApiException
import hk.edu.alrolio.adminplatform.data.network.AuthTokenHolder
import java.io.File
import java.io.IOException

/**
 * Has no state of its own beyond its two collaborators. The current token lives only in
 * tokenHolder, so two instances built on the same holder see each other's token changes.
 */
class TtcRepository(
  private val apiClient: ApiClient,
  private val tokenHolder: AuthTokenHolder,
) {
  /**
   * Replaces whatever token the holder had. Each authenticated method below calls this first with
   * the token it was given.
   */
  fun setBearerToken(token: String) {
    tokenHolder.setToken(token)
  }

  /**
   * Used by the sign-in methods, so the holder has no token left from an earlier session while
   * those requests are made.
   */
  fun clearBearerToken() {
    tokenHolder.clear()
  }

  /**
   * email and phone are nullable and pass through as given. Which one applies depends on
   * otpChannel, and that choice is not checked here.
   */
  suspend fun requestOtp(
    studentNumber: String,
    otpChannel: String,
    email: String?,
    phone: String?,
    lang: String,
  ): OTPResponse {
    // Clearing comes before the request, so the holder is empty during the OTP call and stays
    // empty afterwards until a token is set again.
    clearBearerToken()
    return apiClient.requestOtp(
      studentNumber = studentNumber,
      otpChannel = otpChannel,
      email = email,
      phone = phone,
      lang = lang,
    )
  }

  /**
   * Clears the holder like requestOtp does. The VerifyOtpResponse is returned as is, and no token
   * from it is stored here, so the caller must pass it to the later methods.
   */
  suspend fun verifyOtp(
    challengeId: String,
    otp: String,
  ): VerifyOtpResponse {
    clearBearerToken()
    return apiClient.verifyOtp(
      challengeId = challengeId,
      otp = otp,
    )
  }

  /**
   * The limit is fixed at 50, so callers choose only the language and term.
   */
  suspend fun fetchStudentPage(
    token: String,
    lang: String,
    term: String,
  ): StudentPageResponse {
    setBearerToken(token)
    return apiClient.fetchStudentPage(lang = lang, term = term, limit = 50)
  }

  /**
   * Returns the same response type as fetchStudentPage but for a named student. It uses a larger
   * fixed limit of 200 and allows a null term.
   */
  suspend fun teacherStudentProfile(
    token: String,
    studentNumber: String,
    lang: String,
    term: String?,
  ): StudentPageResponse {
    setBearerToken(token)
    return apiClient.teacherStudentProfile(studentNumber = studentNumber, lang = lang, term = term, limit = 200)
  }

  /**
   * Paging is left to the caller: page and pageSize pass through with no check for zero or
   * negative values.
   */
  suspend fun fetchRecords(
    token: String,
    lang: String,
    term: String,
    page: Int,
    pageSize: Int,
  ): RecordsResponse {
    setBearerToken(token)
    return apiClient.fetchRecords(lang = lang, term = term, page = page, pageSize = pageSize)
  }

  @Throws(ApiException::class, IOException::class)
  suspend fun fetchRecordChanges(
    token: String,
    sinceId: Long,
    language: String,
    ifNoneMatch: String?,
  ): ApiClient.RecordChangesFetchResult {
    setBearerToken(token)
    return apiClient.fetchRecordChanges(
      sinceId = sinceId,
      limit = 50,
      language = language,
      ifNoneMatch = ifNoneMatch,
    )
  }

  /**
   * Takes only a language beyond the token; the overview response is returned unchanged.
   */
  suspend fun fetchParentEcaOverview(
    token: String,
    lang: String,
  ): ParentEcaOverviewResponse {
    setBearerToken(token)
    return apiClient.fetchParentEcaOverview(lang = lang)
  }

  suspend fun fetchParentEcaSchedule(
    token: String,
    lang: String,
  ): ParentEcaScheduleResponse {
    setBearerToken(token)
    // includePayment is always true here, so the schedule always comes with its payment summary.
    return apiClient.fetchParentEcaSchedule(lang = lang, includePayment = true)
  }

  /**
   * A caller that omits sync sends false, so a sync must be asked for explicitly.
   */
  suspend fun fetchParentEcaPaymentStatus(
    token: String,
    lang: String,
    sync: Boolean = false,
  ): ParentEcaPaymentStatusResponse {
    setBearerToken(token)
    return apiClient.fetchParentEcaPaymentStatus(lang = lang, sync = sync)
  }

  /**
   * Delegates to the same ApiClient method as ecaUnenroll; the action string "enroll" selects the
   * operation. force is the caller's choice here, while ecaUnenroll always sends false.
   */
  @Throws(ApiException::class, IOException::class)
  suspend fun ecaEnroll(
    token: String,
    lang: String,
    ecaId: Int,
    force: Boolean,
  ): ParentEcaEnrollmentActionResponse {
    setBearerToken(token)
    return apiClient.parentEcaEnrollmentAction(
      lang = lang,
      action = "enroll",
      ecaId = ecaId,
      force = force,
    )
  }

  /**
   * Shares parentEcaEnrollmentAction with ecaEnroll, so a change to that method's signature
   * affects both.
   */
  @Throws(ApiException::class, IOException::class)
  suspend fun ecaUnenroll(
    token: String,
    lang: String,
    enrollId: Int,
  ): ParentEcaEnrollmentActionResponse {
    setBearerToken(token)
    // Unenroll identifies the enrollment by enrollId, not the ECA id used by ecaEnroll.
    return apiClient.parentEcaEnrollmentAction(
      lang = lang,
      action = "unenroll",
      enrollId = enrollId,
      force = false,
    )
  }

  /**
   * The submission object is passed whole; none of its fields are checked here.
   */
  suspend fun submitEcaExemption(
    token: String,
    lang: String,
    submission: EcaExemptionSubmission,
  ): ParentEcaExemptionResponse {
    setBearerToken(token)
    return apiClient.submitParentEcaExemption(lang = lang, submission = submission)
  }

  /**
   * paymentMethod is a free string, not validated here. fpsAppToApp defaults to false and is sent
   * as given.
   */
  suspend fun ecaInitiatePayment(
    token: String,
    lang: String,
    paymentMethod: String,
    fpsAppToApp: Boolean = false,
  ): ParentEcaPaymentInitiateResponse {
    setBearerToken(token)
    return apiClient.initiateParentEcaPayment(
      lang = lang,
      paymentMethod = paymentMethod,
      fpsAppToApp = fpsAppToApp,
    )
  }

  /**
   * Two different tokens are involved. token is the bearer and goes into the holder, while
   * fcmToken is sent to ApiClient under its parameter named token.
   */
  suspend fun registerParentFcmDevice(
    token: String,
    fcmToken: String,
    appVersion: String,
    locale: String,
    deviceId: String,
  ): ParentFcmDeviceUpsertResponse {
    setBearerToken(token)
    return apiClient.registerParentFcmDevice(
      token = fcmToken,
      appVersion = appVersion,
      locale = locale,
      deviceId = deviceId,
    )
  }

  /**
   * Mirrors registerParentFcmDevice: the bearer goes into the holder and fcmToken is passed as
   * token.
   */
  suspend fun unregisterParentFcmDevice(
    token: String,
    fcmToken: String,
  ): ParentFcmDeviceDeleteResponse {
    setBearerToken(token)
    return apiClient.unregisterParentFcmDevice(token = fcmToken)
  }

  /**
   * A caller that omits cardTapNotifications registers with true. deviceId, locale and appVersion
   * pass through unchanged.
   */
  suspend fun registerAppDevice(
    token: String,
    fcmToken: String,
    appVersion: String,
    locale: String,
    deviceId: String,
    cardTapNotifications: Boolean = true,
  ): ParentFcmDeviceUpsertResponse {
    setBearerToken(token)
    // The token goes both into the holder and directly as accessToken. registerParentFcmDevice
    // passes only the holder.
    return apiClient.registerAppDevice(
      token = fcmToken,
      appVersion = appVersion,
      locale = locale,
      deviceId = deviceId,
      cardTapNotifications = cardTapNotifications,
      accessToken = token,
    )
  }

  /**
   * Takes only fcmToken besides the bearer, unlike registerAppDevice, which also needs deviceId
   * and versions.
   */
  suspend fun unregisterAppDevice(
    token: String,
    fcmToken: String,
  ): ParentFcmDeviceDeleteResponse {
    setBearerToken(token)
    // Same as registerAppDevice: the token is set in the holder and also passed as accessToken.
    return apiClient.unregisterAppDevice(
      token = fcmToken,
      accessToken = token,
    )
  }

  /**
   * Leaves the holder untouched; the token goes only as the call's own token. A later call that
   * reads the holder still uses whatever token was set last.
   */
  suspend fun cardTaps(token: String, date: String? = null): CardTapFeed =
    apiClient.cardTaps(token = token, date = date)

  /**
   * The notification methods here follow the common pattern: set the holder, then delegate with
   * the remaining arguments.
   */
  suspend fun appNotifications(token: String): AppNotificationListResponse {
    setBearerToken(token)
    return apiClient.appNotifications()
  }

  /**
   * startYear may be null and is sent as null. month is passed with no range check.
   */
  suspend fun schoolCalendar(token: String, startYear: Int?, month: Int): SchoolCalendarResponse {
    setBearerToken(token)
    return apiClient.schoolCalendar(startYear = startYear, month = month)
  }

  /**
   * messageId is passed as given; no check is made that it exists.
   */
  suspend fun markAppNotificationRead(token: String, messageId: Int): AppNotificationReadResponse {
    setBearerToken(token)
    return apiClient.markAppNotificationRead(messageId)
  }

  /**
   * Takes no ids, so every notification the call covers is marked by the server response alone.
   */
  suspend fun markAllAppNotificationsRead(token: String): AppNotificationReadAllResponse {
    setBearerToken(token)
    return apiClient.markAllAppNotificationsRead()
  }

  /**
   * date and classcode are plain strings; no format is checked here.
   */
  suspend fun assignmentBoard(token: String, date: String, classcode: String): AssignmentBoardResponse {
    setBearerToken(token)
    return apiClient.assignmentBoard(date = date, classcode = classcode)
  }

  /**
   * imageFile is handed over as a File; reading and uploading its contents is left to ApiClient.
   */
  suspend fun uploadAssignmentBoard(
    token: String,
    date: String,
    classcode: String,
    imageFile: File,
  ): AssignmentBoardResponse {
    setBearerToken(token)
    return apiClient.uploadAssignmentBoard(date = date, classcode = classcode, imageFile = imageFile)
  }

  /**
   * Clears the holder first, so no earlier token remains there while the Google ID token is
   * exchanged.
   */
  suspend fun studentAuthGoogle(
    googleIdToken: String,
    locale: String,
    appVersion: String,
  ): StudentGoogleAuthResponse {
    clearBearerToken()
    return apiClient.studentAuthGoogle(
      googleIdToken = googleIdToken,
      locale = locale,
      appVersion = appVersion,
    )
  }

  /**
   * Begins a browser sign-in for the given role. exchangeBrowserGoogleAuth later takes an
   * attemptId and pollToken, and both calls clear the holder first.
   */
  suspend fun startBrowserGoogleAuth(
    role: String,
    locale: String,
    appVersion: String,
  ): BrowserGoogleAuthStartResponse {
    clearBearerToken()
    return apiClient.startBrowserGoogleAuth(
      role = role,
      locale = locale,
      appVersion = appVersion,
    )
  }

  /**
   * Both arguments pass through unchanged. Every call clears the holder again, so repeating this
   * call also leaves the holder empty.
   */
  suspend fun exchangeBrowserGoogleAuth(
    attemptId: String,
    pollToken: String,
  ): BrowserGoogleAuthExchangeResponse {
    clearBearerToken()
    return apiClient.exchangeBrowserGoogleAuth(
      attemptId = attemptId,
      pollToken = pollToken,
    )
  }

  /**
   * Same steps as studentAuthGoogle, but returns the teacher response type.
   */
  suspend fun teacherAuthGoogle(
    googleIdToken: String,
    locale: String,
    appVersion: String,
  ): TeacherGoogleAuthResponse {
    clearBearerToken()
    return apiClient.teacherAuthGoogle(
      googleIdToken = googleIdToken,
      locale = locale,
      appVersion = appVersion,
    )
  }

  /**
   * Sets the token and does not clear it afterwards, so the holder still has it when logout
   * returns. A caller that wants it gone must also call clearBearerToken.
   */
  suspend fun teacherLogout(token: String): TeacherLogoutResponse {
    setBearerToken(token)
    return apiClient.teacherLogout()
  }

  /**
   * Only the token is needed, so teacherMe serves to check which account the current token belongs
   * to.
   */
  suspend fun teacherMe(token: String): TeacherMeResponse {
    setBearerToken(token)
    return apiClient.teacherMe()
  }

  /**
   * Returns the options response unchanged.
   */
  suspend fun teacherSOSOptions(token: String): TeacherSOSOptionsResponse {
    setBearerToken(token)
    return apiClient.teacherSOSOptions()
  }

  /**
   * roomId, studentId, audioFile and photoFile may be null. Without either file the report goes as
   * JSON, otherwise as multipart with the files present.
   */
  suspend fun teacherSubmitSOS(
    token: String,
    roomId: Int?,
    otherLocation: String,
    emergencyType: String,
    remark: String,
    studentId: Int?,
    audioFile: File?,
    photoFile: File?,
  ): TeacherSOSSubmitResponse {
    // Nothing here checks that roomId or otherLocation is given; all arguments pass through as
    // they are.
    setBearerToken(token)
    return apiClient.teacherSubmitSOS(
      roomId = roomId,
      otherLocation = otherLocation,
      emergencyType = emergencyType,
      remark = remark,
      studentId = studentId,
      audioFile = audioFile,
      photoFile = photoFile,
    )
  }

  /**
   * Lists tickets for the current token, with no paging arguments.
   */
  suspend fun teacherSOSTickets(token: String): TeacherSOSTicketListResponse {
    setBearerToken(token)
    return apiClient.teacherSOSTickets()
  }

  /**
   * ticketId is passed positionally and not checked here.
   */
  suspend fun teacherSOSTicket(token: String, ticketId: Int): TeacherSOSTicketDetailResponse {
    setBearerToken(token)
    return apiClient.teacherSOSTicket(ticketId)
  }

  /**
   * after is passed as given. Reading the events after a given id is left to ApiClient and the
   * server.
   */
  suspend fun teacherSOSTicketEvents(token: String, ticketId: Int, after: Int): TeacherSOSTicketEventsResponse {
    setBearerToken(token)
    return apiClient.teacherSOSTicketEvents(ticketId, after)
  }

  /**
   * Arguments go to ApiClient by position, so their order here must match ApiClient's parameters.
   * audioFile and photoFile may each be null.
   */
  suspend fun teacherSOSTicketMessage(
    token: String,
    ticketId: Int,
    body: String,
    clientMessageId: String,
    audioFile: File?,
    photoFile: File?,
  ): TeacherSOSTicketEventResponse {
    setBearerToken(token)
    return apiClient.teacherSOSTicketMessage(ticketId, body, clientMessageId, audioFile, photoFile)
  }

  /**
   * lastEventId is passed positionally after ticketId; the two Ints would still compile if
   * swapped.
   */
  suspend fun teacherSOSTicketRead(token: String, ticketId: Int, lastEventId: Int): TeacherSOSTicketEventResponse {
    setBearerToken(token)
    return apiClient.teacherSOSTicketRead(ticketId, lastEventId)
  }

  /**
   * Takes only the ticket id; the result type is shared with the message and read calls.
   */
  suspend fun teacherSOSTicketReopen(token: String, ticketId: Int): TeacherSOSTicketEventResponse {
    setBearerToken(token)
    return apiClient.teacherSOSTicketReopen(ticketId)
  }

  /**
   * Returns a plain list. query is not trimmed or checked for length here.
   */
  suspend fun teacherLookupStudents(token: String, query: String): List<TeacherStudentOption> {
    setBearerToken(token)
    return apiClient.teacherLookupStudents(query)
  }

  /**
   * Takes no arguments besides the token and returns the list as ApiClient gives it.
   */
  suspend fun teacherTeachingGroups(token: String): List<TeacherGroupOption> {
    setBearerToken(token)
    return apiClient.teacherTeachingGroups()
  }

  /**
   * className may be null and is passed positionally before language.
   */
  suspend fun teacherMyClass(token: String, className: String?, language: String): TeacherMyClassResponse {
    setBearerToken(token)
    return apiClient.teacherMyClass(className, language)
  }

  /**
   * Looks students up by subjectName, a string passed as given.
   */
  suspend fun teacherGroupStudents(token: String, subjectName: String): List<TeacherStudentOption> {
    setBearerToken(token)
    return apiClient.teacherGroupStudents(subjectName)
  }

  /**
   * The summon methods follow the same set-then-delegate pattern as the rest.
   */
  suspend fun teacherSummonOptions(token: String): TeacherSummonOptionsResponse {
    setBearerToken(token)
    return apiClient.teacherSummonOptions()
  }

  suspend fun teacherSummons(token: String): TeacherSummonListResponse {
    setBearerToken(token)
    return apiClient.teacherSummons()
  }

  /**
   * The request body is built by the caller and sent as is.
   */
  suspend fun teacherCreateSummon(token: String, body: TeacherSummonCreateRequest): TeacherSummonCreateResponse {
    setBearerToken(token)
    return apiClient.teacherCreateSummon(body)
  }

  /**
   * groupId is passed as given; the students come back as a plain list.
   */
  suspend fun teacherSummonCustomGroupStudents(token: String, groupId: Int): List<TeacherStudentOption> {
    setBearerToken(token)
    return apiClient.teacherSummonCustomGroupStudents(groupId)
  }

  /**
   * Takes no arguments besides the token and returns the rows unchanged.
   */
  suspend fun teacherMisconductMap(token: String): List<TeacherMisconductMapRow> {
    setBearerToken(token)
    return apiClient.teacherMisconductMap()
  }

  /**
   * Six arguments go to ApiClient by position. query and status are both Strings, and page and
   * pageSize are both Ints, so swapping either pair would still compile.
   */
  suspend fun teacherRecords(
    token: String,
    query: String,
    status: String,
    mineOnly: Boolean,
    language: String,
    page: Int,
    pageSize: Int,
  ): TeacherRecordListResponse {
    setBearerToken(token)
    return apiClient.teacherRecords(query, status, mineOnly, language, page, pageSize)
  }

  /**
   * language, page and pageSize go positionally; paging values are not checked.
   */
  suspend fun teacherPendingApprovals(
    token: String,
    language: String,
    page: Int,
    pageSize: Int,
  ): TeacherPendingApprovalsResponse {
    setBearerToken(token)
    return apiClient.teacherPendingApprovals(language, page, pageSize)
  }

  /**
   * studentIds passes unchecked, including when it is empty. consequence, incidentDate and remarks
   * are all Strings passed by position, so their order must match ApiClient's.
   */
  suspend fun teacherCreateBulk(
    token: String,
    studentIds: List<Int>,
    misconductId: Int,
    consequence: String,
    incidentDate: String,
    remarks: String,
  ): TeacherCreateBulkResponse {
    setBearerToken(token)
    return apiClient.teacherCreateBulk(studentIds, misconductId, consequence, incidentDate, remarks)
  }

  /**
   * recordIds passes unchecked, including when it is empty; note applies to the whole batch.
   */
  suspend fun teacherApproveBulk(
    token: String,
    recordIds: List<Int>,
    note: String,
  ): TeacherApproveBulkResponse {
    setBearerToken(token)
    return apiClient.teacherApproveBulk(recordIds, note)
  }

  /**
   * Single-record counterpart of teacherApproveBulk, with the same recordId and note order as
   * teacherRejectSingle.
   */
  suspend fun teacherApproveSingle(
    token: String,
    recordId: Int,
    note: String,
  ): TeacherSingleApprovalResponse {
    setBearerToken(token)
    return apiClient.teacherApproveSingle(recordId, note)
  }

  /**
   * Acts on a delete request's id, not a record id. It shares its response type with
   * teacherRejectDeleteRequest.
   */
  suspend fun teacherApproveDeleteRequest(
    token: String,
    deleteRequestId: Int,
    note: String,
  ): TeacherDeleteRequestActionResponse {
    setBearerToken(token)
    return apiClient.teacherApproveDeleteRequest(deleteRequestId, note)
  }

  /**
   * Same argument order as teacherApproveDeleteRequest. Only the ApiClient method differs.
   */
  suspend fun teacherRejectDeleteRequest(
    token: String,
    deleteRequestId: Int,
    note: String,
  ): TeacherDeleteRequestActionResponse {
    setBearerToken(token)
    return apiClient.teacherRejectDeleteRequest(deleteRequestId, note)
  }

  /**
   * Same arguments as teacherApproveSingle. Only the ApiClient method and its outcome differ.
   */
  suspend fun teacherRejectSingle(
    token: String,
    recordId: Int,
    note: String,
  ): TeacherSingleApprovalResponse {
    setBearerToken(token)
    return apiClient.teacherRejectSingle(recordId, note)
  }

  /**
   * The note goes with the deletion. As with every method here, the token stays in the holder
   * afterwards.
   */
  suspend fun teacherDeleteRecord(
    token: String,
    recordId: Int,
    note: String,
  ): TeacherRecordDeleteResponse {
    setBearerToken(token)
    return apiClient.teacherDeleteRecord(recordId, note)
  }
}
