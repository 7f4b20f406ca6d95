/*
 * Holds everything the teacher SOS screen shows as one read-only value: room and emergency-type
 * choices, the report form inputs, student search results with their own loading and error flags,
 * submit status messages, and the ticket list with the open ticket's events. Because it is a data
 * class of vals, changes are made by copying it, and canSubmit is worked out again from the
 * current fields on every read.
 */
package hk.edu.alrolio.adminplatform

import hk.edu.alrolio.adminplatform.data.model.TeacherSOSEmergencyType
import hk.edu.alrolio.adminplatform.data.model.TeacherSOSRoom
import hk.edu.alrolio.adminplatform.data.model.TeacherSOSTicket
import hk.edu.alrolio.adminplatform.data.model.TeacherSOSTicketEvent
import hk.edu.alrolio.adminplatform.data.model.TeacherStudentOption

data class TeacherSOSUiState(
    val rooms: List<TeacherSOSRoom> = emptyList(),
    val emergencyTypes: List<TeacherSOSEmergencyType> = emptyList(),
    val academicYear: String = "",
    val recipient: String = "",
    val selectedRoomId: Int? = null,
    val isOtherLocation: Boolean = false,
    val otherLocation: String = "",
    val selectedEmergencyType: String = "",
    val remark: String = "",
    val selectedStudent: TeacherStudentOption? = null,
    val searchQuery: String = "",
    val searchResults: List<TeacherStudentOption> = emptyList(),
    val isStudentSearchLoading: Boolean = false,
    val studentSearchError: String? = null,
    val isLoading: Boolean = false,
    val isSubmitting: Boolean = false,
    val errorMessage: String? = null,
    val successMessage: String? = null,
    val tickets: List<TeacherSOSTicket> = emptyList(),
    val activeTicket: TeacherSOSTicket? = null,
    val ticketEvents: List<TeacherSOSTicketEvent> = emptyList(),
    val isLoadingTickets: Boolean = false,
    val isSendingTicketMessage: Boolean = false,
    val isReopening: Boolean = false,
    val ticketErrorMessage: String? = null,
) {
    // A location and emergency type are required; a missing-student report also needs a student.
    val canSubmit: Boolean
        get() {
            // A selected room is enough on its own; otherwise the other-location flag must be set
            // and its text non-blank, so typed text with the flag off still fails.
            val locationOk = selectedRoomId != null || (isOtherLocation && otherLocation.isNotBlank())
            // Only "student_missing" needs a student; any other type passes with selectedStudent
            // null.
            val studentOk = selectedEmergencyType != "student_missing" || selectedStudent != null
            // While isSubmitting is true this stays false, which blocks a second submit of the
            // same form.
            return locationOk && selectedEmergencyType.isNotBlank() && studentOk && !isSubmitting
        }
}
