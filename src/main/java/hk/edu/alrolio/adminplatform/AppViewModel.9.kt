package hk.edu.alrolio.adminplatform

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import hk.edu.alrolio.adminplatform.data.TtcRepository
import hk.edu.alrolio.adminplatform.data.model.EcaExemptionSubmission
import hk.edu.alrolio.adminplatform.data.network.ApiException
import kotlinx.coroutines.launch

// ECA actions of AppViewModel: payment verification resumption,
// enrolling, unenrolling, submitting exemptions, and dismissing ECA state.
// Members used here but declared elsewhere in the class:
//   val language: Language
//   var studentUiState: StudentUiState (private set)
//   private val currentStudentAccessToken: String
//   suspend fun refreshEcaPaymentStatus(sync: Boolean): Boolean
//   private suspend fun runEcaEnrollmentAction(action: String, ecaId: Int?, enrollId: Int?, force: Boolean)
//   private fun handleStudentUnauthorized()
//   private fun Throwable.toUserMessage(): String
//   private fun ApiException.toUserMessage(): String
//   private fun teacherCreateLocalized(en: String, zh: String): String
class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = TtcRepository(application)

    fun resumeFpsPaymentVerification() {
        // Verification resumes only when the latest payment carries fpsAppToApp data.
        if (studentUiState.ecaState?.latestPayment?.fpsAppToApp == null) {
            return
        }
        viewModelScope.launch {
            refreshEcaPaymentStatus(sync = true)
        }
    }

    fun ecaEnroll(ecaId: Int, force: Boolean = false) {
        viewModelScope.launch {
            runEcaEnrollmentAction(action = "enroll", ecaId = ecaId, enrollId = null, force = force)
        }
    }

    /** Submits the exemption declaration to the backend, then enrolls in the activity. */
    suspend fun submitEcaExemptionAndEnroll(ecaId: Int, submission: EcaExemptionSubmission): Boolean {
        val token = currentStudentAccessToken.trim()
        // A blank token returns false without setting loading or an error message, so the UI gets
        // no feedback.
        if (token.isEmpty()) {
            return false
        }
        studentUiState = studentUiState.copy(isEcaLoading = true, ecaErrorMessage = null, ecaSuccessMessage = null)
        try {
            val response = repository.submitEcaExemption(token, language.raw, submission)
            // The returned state is applied even when ok is false; a missing state keeps the
            // previous one.
            studentUiState = studentUiState.copy(ecaState = response.state ?: studentUiState.ecaState)
            // Only an explicit false fails here; a null ok counts as success.
            if (response.ok == false) {
                val msg = response.message?.takeIf { it.isNotBlank() }
                    ?: teacherCreateLocalized(
                        "Unable to submit the declaration.",
                        "未能提交豁免聲明。"
                    )
                studentUiState = studentUiState.copy(ecaErrorMessage = msg)
                return false
            }
        } catch (e: ApiException) {
            // Unauthorized responses go to the session handler instead of showing an error
            // message.
            if (e.kind == ApiException.Kind.UNAUTHORIZED) {
                handleStudentUnauthorized()
            } else {
                studentUiState = studentUiState.copy(
                    ecaErrorMessage = e.toUserMessage()
                )
            }
            return false
        } catch (t: Throwable) {
            studentUiState = studentUiState.copy(
                ecaErrorMessage = t.toUserMessage()
            )
            return false
        } finally {
            // Loading is cleared on every path, and always before enrollment starts.
            studentUiState = studentUiState.copy(isEcaLoading = false)
        }
        // Force is never set on this path.
        runEcaEnrollmentAction("enroll", ecaId, null, force = false)
        // The enrollment call returns nothing, so success is read from ecaErrorMessage, which was
        // cleared at the start of this method.
        return studentUiState.ecaErrorMessage.isNullOrBlank()
    }

    fun dismissPendingEcaForceConfirm() {
        studentUiState = studentUiState.copy(pendingEcaForceConfirmId = null)
    }

    fun dismissEcaError() {
        studentUiState = studentUiState.copy(ecaErrorMessage = null)
    }

    fun ecaUnenroll(enrollId: Int) {
        viewModelScope.launch {
            runEcaEnrollmentAction(action = "unenroll", ecaId = null, enrollId = enrollId, force = false)
        }
    }
}
