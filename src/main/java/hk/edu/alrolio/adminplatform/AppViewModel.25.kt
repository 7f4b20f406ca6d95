package hk.edu.alrolio.adminplatform

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import hk.edu.alrolio.adminplatform.data.TtcRepository
import hk.edu.alrolio.adminplatform.data.model.TeacherStudentOption
import hk.edu.alrolio.adminplatform.data.network.ApiException
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = TtcRepository(application.applicationContext)

    private var teacherAccessToken: String = ""

    fun loadTeacherSOSOptions() {
        viewModelScope.launch {
            val token = teacherAccessToken.trim()
            if (token.isEmpty()) {
                setFlow(AppFlow.TEACHER_LOGIN)
                return@launch
            }
            setTeacherSOSUiState(getTeacherSOSUiState().copy(isLoading = true, error = null))
            try {
                val data = repository.teacherSOSOptions(token)
                val rooms = data.rooms.orEmpty()
                val emergencyTypes = data.emergencyTypes.orEmpty()
                // Keep earlier selections only if they are still offered.
                val selectedRoomId = getTeacherSOSUiState().selectedRoomId
                    ?.takeIf { selected -> rooms.any { it.id == selected } }
                val selectedEmergency = getTeacherSOSUiState().selectedEmergencyType
                    ?.takeIf { selected -> emergencyTypes.any { it.key == selected } }
                setTeacherSOSUiState(
                    getTeacherSOSUiState().copy(
                        isLoading = false,
                        rooms = rooms,
                        emergencyTypes = emergencyTypes,
                        academicYear = data.academicYear.orEmpty(),
                        recipient = data.recipient.orEmpty(),
                        selectedRoomId = selectedRoomId,
                        selectedEmergencyType = selectedEmergency ?: "",
                    )
                )
            } catch (e: ApiException) {
                // An UNAUTHORIZED reply ends the teacher session and returns to login instead of
                // showing an error; any other failure leaves the current lists in place with a
                // message.
                if (e.kind == ApiException.Kind.UNAUTHORIZED) {
                    clearTeacherSession()
                    setFlow(AppFlow.TEACHER_LOGIN)
                } else {
                    setTeacherSOSUiState(getTeacherSOSUiState().copy(isLoading = false, error = toUserMessage(e)))
                }
            } catch (throwable: Throwable) {
                setTeacherSOSUiState(getTeacherSOSUiState().copy(isLoading = false, error = toUserMessage(throwable)))
            }
        }
    }

    fun updateTeacherSOSRoom(roomId: Int) {
        // Choosing a room turns off the other-location mode and discards its typed text.
        setTeacherSOSUiState(getTeacherSOSUiState().copy(selectedRoomId = roomId, useOtherLocation = false, otherLocation = "", error = null, successMessage = null))
    }

    fun selectTeacherSOSOtherLocation() {
        // The typed other-location text is kept, so switching back to it restores the earlier
        // entry.
        setTeacherSOSUiState(getTeacherSOSUiState().copy(selectedRoomId = null, useOtherLocation = true, error = null, successMessage = null))
    }

    fun updateTeacherSOSOtherLocation(value: String) {
        setTeacherSOSUiState(getTeacherSOSUiState().copy(otherLocation = value, error = null, successMessage = null))
    }

    fun updateTeacherSOSEmergencyType(type: String) {
        setTeacherSOSUiState(
            getTeacherSOSUiState().copy(
                selectedEmergencyType = type,
                selectedStudent = if (type == "student_missing") getTeacherSOSUiState().selectedStudent else null,
                searchQuery = if (type == "student_missing") getTeacherSOSUiState().searchQuery else "",
                searchResults = if (type == "student_missing") getTeacherSOSUiState().searchResults else emptyList(),
                error = null,
                successMessage = null,
            )
        )
    }

    fun updateTeacherSOSRemark(value: String) {
        // Remarks are capped at 1000 characters.
        setTeacherSOSUiState(getTeacherSOSUiState().copy(remark = value.take(1000), error = null, successMessage = null))
    }

    fun updateTeacherSOSSearchQuery(value: String) {
        setTeacherSOSUiState(
            getTeacherSOSUiState().copy(
                searchQuery = value,
                searchResults = if (value.trim().length < 2) emptyList() else getTeacherSOSUiState().searchResults,
                searchError = null,
            )
        )
    }

    fun searchTeacherSOSStudents() {
        viewModelScope.launch {
            val token = teacherAccessToken.trim()
            val query = getTeacherSOSUiState().searchQuery.trim()
            // A blank token or short query returns without touching state, unlike loading options,
            // which redirects to login.
            if (token.isEmpty() || query.length < 2) return@launch
            // Old results are cleared first so they are not shown while the new lookup runs.
            setTeacherSOSUiState(getTeacherSOSUiState().copy(searchResults = emptyList(), isSearchingStudents = true, searchError = null))
            try {
                val students = repository.teacherLookupStudents(token, query)
                // Drop the results if the query changed while the lookup was running.
                if (getTeacherSOSUiState().searchQuery.trim() == query) {
                    setTeacherSOSUiState(getTeacherSOSUiState().copy(isSearchingStudents = false, searchResults = students))
                } else {
                    setTeacherSOSUiState(getTeacherSOSUiState().copy(isSearchingStudents = false))
                }
            } catch (throwable: Throwable) {
                // Search failures go to searchError, not error, and an UNAUTHORIZED reply here
                // does not end the session.
                setTeacherSOSUiState(getTeacherSOSUiState().copy(isSearchingStudents = false, searchResults = emptyList(), searchError = toUserMessage(throwable)))
            }
        }
    }

    fun selectTeacherSOSStudent(student: TeacherStudentOption?) {
        setTeacherSOSUiState(getTeacherSOSUiState().copy(selectedStudent = student, error = null, successMessage = null))
    }

}
