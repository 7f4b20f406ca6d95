package hk.edu.alrolio.adminplatform

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import hk.edu.alrolio.adminplatform.data.TtcRepository
import hk.edu.alrolio.adminplatform.data.network.ApiException
import java.util.UUID
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class AppViewModel(
    application: Application,
    private val repository: TtcRepository
) : AndroidViewModel(application) {
    /**
     * Empty means no teacher is signed in.
     */
    private var teacherAccessToken: String = ""

    fun updateTeacherSummonSearchQuery(value: String) {
        // Queries shorter than two characters drop the previous search results.
        teacherSummonUiState = teacherSummonUiState.copy(
            searchQuery = value,
            searchResults = if (value.trim().length < 2) emptyList() else teacherSummonUiState.searchResults,
            searchError = null
        )
    }

    fun loadTeacherSummons(showLoading: Boolean) {
        viewModelScope.launch { loadTeacherSummonsInternal(showLoading) }
    }

    private suspend fun loadTeacherSummonsInternal(showLoading: Boolean) {
        // A blank or whitespace-only token counts as no session.
        val token = teacherAccessToken.trim()
        if (token.isEmpty()) {
            setFlow(AppFlow.TEACHER_LOGIN)
            return
        }
        // With showLoading false, the list refreshes in the background without a loading
        // indicator. Any earlier error is cleared either way.
        teacherSummonUiState = teacherSummonUiState.copy(
            isLoading = showLoading,
            errorMessage = null
        )
        try {
            val response = repository.teacherSummons(token)
            teacherSummonUiState = teacherSummonUiState.copy(
                isLoading = false,
                batches = response.results
            )
        } catch (error: ApiException) {
            // An expired or rejected token ends the teacher session and returns to login instead
            // of showing an error.
            if (error.kind == ApiException.Kind.UNAUTHORIZED) {
                clearTeacherSession()
                setFlow(AppFlow.TEACHER_LOGIN)
            } else {
                teacherSummonUiState = teacherSummonUiState.copy(
                    isLoading = false,
                    errorMessage = error.toUserMessage()
                )
            }
        } catch (error: Throwable) {
            teacherSummonUiState = teacherSummonUiState.copy(
                isLoading = false,
                errorMessage = error.toUserMessage()
            )
        }
    }

    fun openTeacherSummonCreate() {
        // Starts a fresh form that keeps the loaded lookups and gets a new idempotency key.
        teacherSummonUiState = TeacherSummonUiState(
            batches = teacherSummonUiState.batches,
            options = teacherSummonUiState.options,
            teachingGroups = teacherSummonUiState.teachingGroups,
            idempotencyKey = UUID.randomUUID().toString().lowercase()
        )
        // The screen opens before the lookups arrive. Batches, options and teaching groups already
        // loaded stay visible until the reload replaces them.
        setFlow(AppFlow.TEACHER_SUMMON_CREATE)
        viewModelScope.launch { loadTeacherSummonCreateLookupsInternal() }
    }

    private suspend fun loadTeacherSummonCreateLookupsInternal() {
        val token = teacherAccessToken.trim()
        if (token.isEmpty()) {
            setFlow(AppFlow.TEACHER_LOGIN)
            return
        }
        teacherSummonUiState = teacherSummonUiState.copy(isLoading = true, errorMessage = null)
        try {
            // Both lookups start before either is awaited, so the two requests run at the same
            // time. viewModelScope is supervised, so a failed request reaches the catch blocks
            // through await() instead of cancelling the scope.
            val optionsDeferred = viewModelScope.async { repository.teacherSummonOptions(token) }
            val groupsDeferred = viewModelScope.async { repository.teacherTeachingGroups(token) }
            val options = optionsDeferred.await()
            val groups = groupsDeferred.await()
            teacherSummonUiState = teacherSummonUiState.copy(
                isLoading = false,
                options = options,
                teachingGroups = groups,
                selectedDate = options.schoolDays.orEmpty().firstOrNull()?.date.orEmpty()
            )
        } catch (error: ApiException) {
            if (error.kind == ApiException.Kind.UNAUTHORIZED) {
                clearTeacherSession()
                setFlow(AppFlow.TEACHER_LOGIN)
            } else {
                teacherSummonUiState = teacherSummonUiState.copy(
                    isLoading = false,
                    errorMessage = error.toUserMessage()
                )
            }
        } catch (error: Throwable) {
            teacherSummonUiState = teacherSummonUiState.copy(
                isLoading = false,
                errorMessage = error.toUserMessage()
            )
        }
    }
}
