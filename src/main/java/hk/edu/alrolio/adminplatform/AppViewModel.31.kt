package hk.edu.alrolio.adminplatform

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import hk.edu.alrolio.adminplatform.data.SessionStore
import hk.edu.alrolio.adminplatform.data.TtcRepository
import hk.edu.alrolio.adminplatform.data.model.ConductRecord
import hk.edu.alrolio.adminplatform.data.model.RecordsResponse
import hk.edu.alrolio.adminplatform.data.model.idOrEmpty
import hk.edu.alrolio.adminplatform.data.model.isApproved
import hk.edu.alrolio.adminplatform.data.network.ApiException
import kotlin.math.min

class AppViewModel(application: Application) : AndroidViewModel(application) {

    lateinit var repository: TtcRepository
    lateinit var sessionStore: SessionStore
    private var pendingSOSTicketMessage: Pair<Int, String>? = null
    private var currentParentRecordsPage: Int = 1
    private var canLoadMoreParentRecords: Boolean = false
    private var isLoadingMoreParentRecords: Boolean = false
    lateinit var parentAccessToken: String
    private lateinit var studentAccessToken: String
    private lateinit var teacherAccessToken: String
    private lateinit var teacherStudentProfileNumber: String
    private lateinit var teacherStudentProfileTermKey: String
    private lateinit var teacherStudentProfileReturnFlow: AppFlow

    private suspend fun syncRecordChanges() {
        val token = getCurrentStudentAccessToken().trim()
        if (token.isEmpty()) {
            return
        }

        try {
            val fetchResult = repository.fetchRecordChanges(
                token,
                sessionStore.lastSeenRecordId(),
                language.raw,
                // A blank stored etag is sent as no etag at all.
                sessionStore.recordChangesEtag().ifBlank { null },
            )

            val etag = fetchResult.etag
            // A new non-blank etag is stored. A full response without an etag clears the stored
            // one, and a not-modified response without one keeps it.
            if (!etag.isNullOrBlank()) {
                sessionStore.saveRecordChangesEtag(etag)
            } else if (!fetchResult.notModified) {
                sessionStore.clearRecordChangesEtag()
            }

            // A not-modified response leaves the records and the last-seen id as they are.
            if (fetchResult.notModified) {
                return
            }

            val approvedRecords = fetchResult.records
                .filter { it.isApproved }

            if (approvedRecords.isNotEmpty()) {
                // Records are keyed by id, so a fetched approved record replaces the local one
                // with the same id. Unapproved fetched records are dropped, and all records with
                // an empty id collapse into one entry.
                val mergedRecords = studentUiState.records
                    .associateBy { it.idOrEmpty() }
                    .toMutableMap()
                    .apply {
                        approvedRecords.forEach { record ->
                            put(record.idOrEmpty(), record)
                        }
                    }
                    .values
                    .toList()

                setStudentUiState(
                    studentUiState.copy(
                        records = mergedRecords.sortByNewestFirst(),
                    ),
                )
            }

            // Ids that are not numeric count as 0. With no approved records this is 0, and the
            // server's latestId decides.
            val maxObservedId = approvedRecords
                .maxOfOrNull { it.idOrEmpty().toLongOrNull() ?: 0L } ?: 0L
            val updatedLastSeenId = maxOf(fetchResult.latestId, maxObservedId)

            // The last-seen id only moves forward here, so an older or lower latestId never
            // rewinds it.
            if (updatedLastSeenId > sessionStore.lastSeenRecordId()) {
                sessionStore.saveLastSeenRecordId(updatedLastSeenId)
            }
        } catch (error: ApiException) {
            if (error.kind == ApiException.Kind.UNAUTHORIZED) {
                handleStudentUnauthorized()
            }
        } catch (error: Throwable) {
            // Other failures leave the current state unchanged.
        }
    }

    /**
     * Unlike the sync, this overwrites the baseline even with a lower id, and an empty list sets
     * it to 0. Clearing the etag keeps the next sync from getting a not-modified reply against the
     * old baseline.
     */
    private fun updateRecordSyncBaseline(records: List<ConductRecord>) {
        val maxId = records.maxOfOrNull { it.idOrEmpty().toLongOrNull() ?: 0L } ?: 0L
        sessionStore.saveLastSeenRecordId(maxId)
        sessionStore.clearRecordChangesEtag()
    }

    private fun clearParentSession() {
        clearOtpResendCooldown()
        parentAccessToken = ""
        setParentSessions(emptyList())
        sessionStore.clearParentSessionState()
        resetSharedStudentSessionState()
        setOtpUiState(OtpUiState())
    }

    private fun resetSharedStudentSessionState() {
        setCardTapFeed(null)
        setCardTapFeedIdentity("")
        setCardTapHistory(null)
        setCardTapHistoryDate(null)
        currentParentRecordsPage = 1
        canLoadMoreParentRecords = false
        isLoadingMoreParentRecords = false
        setStudentUiState(StudentUiState("current"))
        setAppNotificationsUiState(AppNotificationsUiState())
        setSchoolCalendarUiState(SchoolCalendarUiState())
        setAssignmentBoardUiState(AssignmentBoardUiState())
    }

    private fun clearStudentSession() {
        clearPendingBrowserGoogleAuth()
        studentAccessToken = ""
        sessionStore.clearStudentSessionState()
        setStudentLoginUiState(StudentLoginUiState())
        currentParentRecordsPage = 1
        canLoadMoreParentRecords = false
        isLoadingMoreParentRecords = false
        setStudentUiState(StudentUiState("current"))
        setAppNotificationsUiState(AppNotificationsUiState())
        setSchoolCalendarUiState(SchoolCalendarUiState())
        setAssignmentBoardUiState(AssignmentBoardUiState())
    }

    private fun clearTeacherSession() {
        clearPendingBrowserGoogleAuth()
        teacherAccessToken = ""
        sessionStore.clearTeacherToken()
        sessionStore.clearUploadedFcmToken()
        setTeacherSessionUiState(TeacherSessionUiState())
        setTeacherLoginUiState(TeacherLoginUiState())
        setTeacherRecordsUiState(TeacherRecordsUiState())
        setTeacherMyClassUiState(TeacherMyClassUiState())
        setTeacherStudentProfileUiState(StudentUiState())
        teacherStudentProfileNumber = ""
        // This matches the default that normalizedStudentTermKey gives a blank key.
        teacherStudentProfileTermKey = "current"
        teacherStudentProfileReturnFlow = AppFlow.TEACHER_RECORDS
        setTeacherCreateUiState(TeacherCreateUiState())
        setTeacherApprovalUiState(TeacherApprovalUiState())
        setTeacherSummonUiState(TeacherSummonUiState())
        setTeacherSOSUiState(TeacherSOSUiState())
        pendingSOSTicketMessage = null
        setAppNotificationsUiState(AppNotificationsUiState())
        setSchoolCalendarUiState(SchoolCalendarUiState())
        setAssignmentBoardUiState(AssignmentBoardUiState())
    }

    private suspend fun loadTeacherMe(): Boolean {
        val token = teacherAccessToken.trim()
        if (token.isEmpty()) {
            return false
        }

        // Any failure returns false and leaves the teacher session state unchanged.
        return try {
            val response = repository.teacherMe(token)
            setTeacherSessionUiState(
                teacherSessionUiState.copy(
                    response.teacher,
                    response.permissions,
                ),
            )
            true
        } catch (error: Throwable) {
            false
        }
    }

    // On a network error the request is retried once with a page size of at most 40.
    @Throws(ApiException::class)
    private suspend fun fetchParentRecordsWithRecovery(
        token: String,
        lang: String,
        term: String,
        page: Int,
        pageSize: Int,
    ): RecordsResponse {
        return try {
            repository.fetchRecords(
                token,
                lang,
                term,
                page,
                pageSize,
            )
        } catch (error: ApiException) {
            // Only network errors are retried. A failure on the retry propagates to the caller.
            if (error.kind != ApiException.Kind.NETWORK) {
                throw error
            }

            repository.fetchRecords(
                token,
                lang,
                term,
                page,
                min(pageSize, 40),
            )
        }
    }

    /**
     * Examples: " ALL " gives "all", and "" or "Current" gives "current". Any other key is only
     * trimmed and keeps its case.
     */
    private fun normalizedStudentTermKey(raw: String): String =
        when (raw.trim().lowercase()) {
            "all" -> "all"
            "", "current" -> "current"
            else -> raw.trim()
        }

    /**
     * Example: "+852 9123 4567" has 11 digits and becomes "85•••••••67". Four or fewer digits are
     * returned unmasked.
     */
    private fun maskPhone(phone: String): String {
        val digits = phone.filter(Char::isDigit)
        if (digits.length <= 4) return digits
        val head = digits.take(2)
        val tail = digits.takeLast(2)
        return head + "•".repeat(digits.length - 4) + tail
    }

    // Records with higher numeric ids come first.
    private fun List<ConductRecord>.sortByNewestFirst(): List<ConductRecord> =
        sortedWith { first, second ->
            val firstId = first.idOrEmpty().toLongOrNull() ?: 0L
            // Non-numeric ids sort as 0, so they land after positive ids. sortedWith is stable, so
            // ties keep their incoming order.
            val secondId = second.idOrEmpty().toLongOrNull() ?: 0L
            secondId.compareTo(firstId)
        }

}
