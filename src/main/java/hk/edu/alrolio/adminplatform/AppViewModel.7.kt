package hk.edu.alrolio.adminplatform

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import hk.edu.alrolio.adminplatform.data.SessionStore
import hk.edu.alrolio.adminplatform.data.StoredParentSession
import hk.edu.alrolio.adminplatform.data.TtcRepository
import hk.edu.alrolio.adminplatform.data.model.hasNextPage
import hk.edu.alrolio.adminplatform.data.model.isApproved
import hk.edu.alrolio.adminplatform.data.model.recordList
import hk.edu.alrolio.adminplatform.data.network.ApiException
import kotlinx.coroutines.async
import kotlinx.coroutines.CancellationException

class AppViewModel(
    application: Application,
    private val repository: TtcRepository,
    private val sessionStore: SessionStore
) : AndroidViewModel(application) {
    private val parentRecordsPageSize: Int
    private var currentParentRecordsPage = 0
    private var canLoadMoreParentRecords = false

    /*
     * Loads the student's data for the parent and student screens: the student
     * page, the conduct records, and the ECA overview and schedule, plus the
     * error handling around them.
     */
    suspend fun loadStudentData(showLoading: Boolean) {
        // A blank or whitespace-only token sends the user to the login flow for the current role,
        // and nothing is fetched.
        val token = getCurrentStudentAccessToken().trim()
        if (token.isEmpty()) {
            setFlow(getCurrentStudentLoginFlow())
            return
        }
        if (selectedRole == UserRole.PARENT || selectedRole == UserRole.STUDENT) {
            registerCurrentAppDeviceIfPossible(force = false)
        }
        if (showLoading) {
            setFlow(AppFlow.LOADING)
            setStudentUiState(
                studentUiState.copy(
                    pageLoading = true,
                    errorMessage = null
                )
            )
        }
        // ECA loading is flagged on every call, even when showLoading is false, because the
        // overview and schedule are always refetched.
        setStudentUiState(
            studentUiState.copy(
                ecaLoading = true,
                ecaErrorMessage = null
            )
        )
        val termKey = normalizedStudentTermKey(
            studentUiState.selectedTermKey
                .ifBlank { sessionStore.selectedTermKey() }
        )
        try {
            // Both ECA requests start in viewModelScope before the page fetch, so they run
            // alongside it. An early return does not cancel them; their results are simply never
            // read.
            val ecaOverviewTask = viewModelScope.async {
                repository.fetchParentEcaOverview(
                    studentToken = token,
                    language = language.raw
                )
            }
            val ecaScheduleTask = viewModelScope.async {
                repository.fetchParentEcaSchedule(
                    studentToken = token,
                    language = language.raw
                )
            }
            val page = repository.fetchStudentPage(
                studentToken = token,
                language = language.raw,
                selectedTerm = termKey
            )
            val pageRecords = sortByNewestFirst(
                page.recordList().filter { record -> record.isApproved == true }
            )
            // If the page has no approved records, the list already on screen is kept rather than
            // blanked.
            var records = if (pageRecords.isEmpty()) studentUiState.records else pageRecords
            // Paging is reset before the request, so a failed fetch leaves page 1 with no further
            // pages to load.
            currentParentRecordsPage = 1
            canLoadMoreParentRecords = false
            try {
                val recordPage = fetchParentRecordsWithRecovery(
                    studentToken = token,
                    language = language.raw,
                    selectedTerm = termKey,
                    page = 1,
                    pageSize = parentRecordsPageSize
                )
                records = sortByNewestFirst(
                    recordPage.recordList()
                        .filter { record -> record.isApproved == true }
                )
                currentParentRecordsPage = recordPage.page ?: 1
                canLoadMoreParentRecords = recordPage.hasNextPage()
                setStudentUiState(
                    studentUiState.copy(
                        errorMessage = null
                    )
                )
            } catch (error: ApiException) {
                // An expired token ends the whole load here. The finally block still clears both
                // loading flags.
                if (error.kind == ApiException.Kind.UNAUTHORIZED) {
                    handleStudentUnauthorized()
                    setStudentUiState(
                        studentUiState.copy(
                            pageLoading = false
                        )
                    )
                    return
                }
                if (records.isEmpty()) {
                    records = pageRecords
                }
                setStudentUiState(
                    studentUiState.copy(
                        errorMessage = "Student info loaded, but records could not be loaded.\n" +
                            error.toUserMessage()
                    )
                )
            } catch (error: Throwable) {
                if (records.isEmpty()) {
                    records = pageRecords
                }
                // A cancelled records request leaves the error message untouched
                if (error !is CancellationException) {
                    setStudentUiState(
                        studentUiState.copy(
                            errorMessage = "Student info loaded, but records could not be loaded.\n" +
                                error.toUserMessage()
                        )
                    )
                }
            }
            // "current" is kept as is. Any other key is replaced by the server's selected term id,
            // for example "12", and falls back to "current" when that id is missing or blank.
            val normalizedTermKey = if (termKey == "current") {
                "current"
            } else {
                (page.scope?.selectedTerm?.id?.toString()?.takeIf { it.isNotBlank() } ?: "current")
            }
            sessionStore.saveSelectedTermKey(normalizedTermKey)
            val student = page.student
            // Only escalation levels with a positive record or warning count are shown. A null
            // count counts as 0.
            val escalation = page.escalation.orEmpty().filter {
                maxOf(it.recordCount ?: 0, it.warningCount ?: 0) > 0
            }
            setStudentUiState(
                studentUiState.copy(
                    selectedTermKey = normalizedTermKey,
                    studentName = student?.name.orEmpty(),
                    className = student?.className.orEmpty(),
                    studentId = student?.no ?: student?.studentNumber.orEmpty(),
                    studentNumber = student?.studentNumber.orEmpty(),
                    photoUrl = student?.photoUrl.orEmpty(),
                    grade = student?.grade ?: 0,
                    currentMark = page.conduct?.currentMark.orEmpty(),
                    terms = page.scope?.terms.orEmpty(),
                    selectedTerm = page.scope?.selectedTerm,
                    escalation = escalation,
                    records = records
                )
            )
            if (selectedRole == UserRole.PARENT) {
                val studentNumber = page.student?.studentNumber.orEmpty().trim()
                if (studentNumber.isNotEmpty()) {
                    // Any saved session with the same token or the same student number is
                    // replaced, and the new one goes last. This leaves one entry for this child.
                    val nextSessions = parentSessions
                        .filterNot { session ->
                            session.token == token || session.studentNumber == studentNumber
                        } + StoredParentSession(
                        studentNumber = studentNumber,
                        token = token,
                        studentName = page.student?.name.orEmpty()
                    )
                    parentSessions = nextSessions
                    sessionStore.saveParentSessions(parentSessions)
                    sessionStore.saveActiveParentStudentNumber(studentNumber)
                }
            }
            // The baseline is taken from the records just shown, after the page and records
            // requests have settled.
            updateRecordSyncBaseline(records)
            try {
                // If either ECA request fails, only ecaErrorMessage is set. The student data
                // already in the state stays.
                val ecaOverview = ecaOverviewTask.await()
                val ecaSchedule = ecaScheduleTask.await()
                setStudentUiState(
                    studentUiState.copy(
                        ecaOverview = ecaOverview.state,
                        ecaSchedule = ecaSchedule.schedule,
                        ecaErrorMessage = null
                    )
                )
                // A stored FPS app-to-app payment only counts as pending while the overview does
                // not report isPaid == true.
                val pendingFpsSession = ecaOverview.state
                    ?.latestPayment
                    ?.fpsAppToApp
                    ?.takeIf { ecaOverview.state?.isPaid != true }
                if (pendingFpsSession != null) {
                    refreshEcaPaymentStatus(refreshOnSuccess = true)
                }
            } catch (error: ApiException) {
                if (error.kind == ApiException.Kind.UNAUTHORIZED) {
                    handleStudentUnauthorized()
                    setStudentUiState(
                        studentUiState.copy(
                            pageLoading = false,
                            ecaLoading = false
                        )
                    )
                    return
                }
                setStudentUiState(
                    studentUiState.copy(
                        ecaErrorMessage = error.toUserMessage()
                    )
                )
            } catch (error: Throwable) {
                setStudentUiState(
                    studentUiState.copy(
                        ecaErrorMessage = error.toUserMessage()
                    )
                )
            }
            // The student screen is shown even when the ECA requests failed.
            setFlow(AppFlow.PARENT_STUDENT)
        } catch (error: ApiException) {
            // On an expired token the flow is left to handleStudentUnauthorized and is not
            // switched to the student screen.
            if (error.kind == ApiException.Kind.UNAUTHORIZED) {
                handleStudentUnauthorized()
            } else {
                setStudentUiState(
                    studentUiState.copy(
                        errorMessage = error.toUserMessage()
                    )
                )
                setFlow(AppFlow.PARENT_STUDENT)
            }
        } catch (error: Throwable) {
            setStudentUiState(
                studentUiState.copy(
                    errorMessage = error.toUserMessage()
                )
            )
            setFlow(AppFlow.PARENT_STUDENT)
        } finally {
            setStudentUiState(
                studentUiState.copy(
                    pageLoading = false,
                    ecaLoading = false
                )
            )
            // A queued notification navigation is consumed only when the load ends on the student
            // screen. After a redirect to login, it stays queued.
            if (flow == AppFlow.PARENT_STUDENT) {
                consumePendingNotificationNavigation()
            }
        }
    }
}
