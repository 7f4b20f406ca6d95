/*
 * Holds a teacher's identity and permissions; both default to null, so readers must handle either
 * being absent.
 */
package hk.edu.alrolio.adminplatform

import hk.edu.alrolio.adminplatform.data.model.TeacherIdentity
import hk.edu.alrolio.adminplatform.data.model.TeacherPermissions

data class TeacherSessionUiState(
    val identity: TeacherIdentity? = null,
    val permissions: TeacherPermissions? = null,
)
