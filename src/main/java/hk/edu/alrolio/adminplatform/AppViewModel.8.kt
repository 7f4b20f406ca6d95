package hk.edu.alrolio.adminplatform

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import hk.edu.alrolio.adminplatform.data.TtcRepository
import hk.edu.alrolio.adminplatform.data.model.ConductRecord
import hk.edu.alrolio.adminplatform.data.model.hasNextPage
import hk.edu.alrolio.adminplatform.data.model.idOrEmpty
import hk.edu.alrolio.adminplatform.data.model.isApproved
import hk.edu.alrolio.adminplatform.data.model.recordList
import hk.edu.alrolio.adminplatform.data.network.ApiException
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: TtcRepository
    private var currentParentRecordsPage: Int
    private val parentRecordsPageSize: Int
    private var canLoadMoreParentRecords = false
    private var isLoadingMoreParentRecords = false

    fun loadNextStudentRecordsPageIfNeeded(currentRecordId: String) {
        viewModelScope.launch {
            val sessionToken = currentStudentAccessToken.trim()
            if (sessionToken.isEmpty()) return@launch
            // Only fetch when the row shown is the last loaded record, so earlier rows scrolling
            // into view never trigger a load.
            if (studentUiState.records.lastOrNull()?.idOrEmpty() != currentRecordId) return@launch
            // The loading flag stops overlapping page requests. It is cleared in the finally block
            // on every outcome.
            if (!canLoadMoreParentRecords || isLoadingMoreParentRecords) return@launch
            isLoadingMoreParentRecords = true
            try {
                val nextPage = currentParentRecordsPage + 1
                val response = repository.fetchRecords(
                    sessionToken,
                    language.raw,
                    normalizedStudentTermKey(studentUiState.selectedTermKey),
                    nextPage,
                    parentRecordsPageSize
                )
                val incomingRecords = response.recordList().filter { it.isApproved() }
                // Merge by id so a record present on both pages is kept once.
                val merged = LinkedHashMap<String, ConductRecord>()
                studentUiState.records.forEach { record -> merged[record.idOrEmpty()] = record }
                // Incoming records replace existing ones with the same id. All records with an
                // empty id share one key and collapse to one entry.
                incomingRecords.forEach { record -> merged[record.idOrEmpty()] = record }
                setStudentUiState(
                    studentUiState.copy(records = sortByNewestFirst(merged.values.toList()))
                )
                // If the response omits its page number, the requested page is recorded instead.
                currentParentRecordsPage = response.page ?: nextPage
                canLoadMoreParentRecords = response.hasNextPage()
            } catch (e: ApiException) {
                if (e.kind == ApiException.Kind.UNAUTHORIZED) {
                    handleStudentUnauthorized()
                }
            } catch (e: Throwable) {
                // Other failures leave the loaded records unchanged.
            } finally {
                isLoadingMoreParentRecords = false
            }
        }
    }

    fun refreshEcaData() {
        viewModelScope.launch {
            val sessionToken = currentStudentAccessToken.trim()
            if (sessionToken.isEmpty()) return@launch
            setStudentUiState(studentUiState.copy(isEcaLoading = true, ecaErrorMessage = null))
            try {
                // Both requests run at the same time. The state is written only after both
                // succeed, so a failure in either keeps the previous ECA data.
                val overviewTask = viewModelScope.async {
                    repository.fetchParentEcaOverview(sessionToken, language.raw)
                }
                val scheduleTask = viewModelScope.async {
                    repository.fetchParentEcaSchedule(sessionToken, language.raw)
                }
                val resolvedOverview = overviewTask.await()
                val resolvedSchedule = scheduleTask.await()
                setStudentUiState(
                    studentUiState.copy(
                        ecaState = resolvedOverview.state,
                        ecaSchedule = resolvedSchedule.schedule,
                        ecaErrorMessage = null
                    )
                )
            } catch (e: ApiException) {
                if (e.kind == ApiException.Kind.UNAUTHORIZED) {
                    handleStudentUnauthorized()
                } else {
                    setStudentUiState(studentUiState.copy(ecaErrorMessage = e.toUserMessage()))
                }
            } catch (e: Throwable) {
                setStudentUiState(studentUiState.copy(ecaErrorMessage = e.toUserMessage()))
            } finally {
                // This runs after any error message has been set. It copies the current state, so
                // that message survives.
                setStudentUiState(studentUiState.copy(isEcaLoading = false))
            }
        }
    }

    /** Refreshes ECA payment/registration state only. Returns paid status when available. */
    suspend fun refreshEcaPaymentStatus(sync: Boolean = true): Boolean? {
        val sessionToken = currentStudentAccessToken.trim()
        // Null means no session, which is distinct from false (not paid).
        if (sessionToken.isEmpty()) return null
        return try {
            val resolvedState = repository.fetchParentEcaPaymentStatus(sessionToken, language.raw, sync)
                .state
            // A missing state keeps the previous ecaState instead of clearing it.
            if (resolvedState != null) {
                setStudentUiState(studentUiState.copy(ecaState = resolvedState))
            }
            when {
                resolvedState?.isPaid == true -> true
                // Counts as paid if the text is "paid" in any case, ignoring surrounding
                // whitespace, e.g. " PAID ".
                resolvedState?.paymentStatus?.trim()?.equals("paid", ignoreCase = true) == true -> true
                else -> false
            }
        } catch (e: ApiException) {
            if (e.kind == ApiException.Kind.UNAUTHORIZED) {
                handleStudentUnauthorized()
            } else {
                setStudentUiState(studentUiState.copy(ecaErrorMessage = e.toUserMessage()))
            }
            // Failures return null, so callers can tell an unknown status from an unpaid one.
            null
        } catch (e: Throwable) {
            setStudentUiState(studentUiState.copy(ecaErrorMessage = e.toUserMessage()))
            null
        }
    }

}
