/*
 * Holds one immutable snapshot of the student portal screen: profile details, term choice, conduct
 * records and the extracurricular (ECA) section. The conduct and ECA parts each keep their own
 * loading and error fields, so one section's state never overwrites the other's.
 */
package hk.edu.alrolio.adminplatform

import hk.edu.alrolio.adminplatform.data.model.ConductRecord
import hk.edu.alrolio.adminplatform.data.model.EcaEnrollmentState
import hk.edu.alrolio.adminplatform.data.model.EcaSchedulePayload
import hk.edu.alrolio.adminplatform.data.model.EscalationProgress
import hk.edu.alrolio.adminplatform.data.model.StudentTerm

/**
 * With every default applied, it describes the blank screen: the "current" term key, the CONDUCT
 * tab, empty text, grade 0 and no selections. Changes go through the data class's copy(). Because
 * expandedRecordIds is a Set, adding an id twice still leaves it there once.
 */
data class StudentUiState(
    val selectedTermKey: String = "current",
    val selectedPortalTab: PortalTab = PortalTab.CONDUCT,
    val studentName: String = "",
    val className: String = "",
    val classNo: String = "",
    val studentNumber: String = "",
    val studentPhotoUrl: String = "",
    val grade: Int = 0,
    val currentMark: String = "",
    val availableTerms: List<StudentTerm> = emptyList(),
    val selectedTerm: StudentTerm? = null,
    val escalationRows: List<EscalationProgress> = emptyList(),
    val records: List<ConductRecord> = emptyList(),
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val expandedRecordIds: Set<String> = emptySet(),
    val ecaState: EcaEnrollmentState? = null,
    val ecaSchedule: EcaSchedulePayload? = null,
    val isEcaLoading: Boolean = false,
    val ecaErrorMessage: String? = null,
    val ecaActionMessage: String? = null,
    val isEcaActionLoading: Boolean = false,
    val pendingEcaForceConfirm: PendingEcaForceConfirm? = null
)
