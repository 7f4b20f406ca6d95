package hk.edu.alrolio.adminplatform

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import hk.edu.alrolio.adminplatform.data.SessionStore
import hk.edu.alrolio.adminplatform.data.TtcRepository
import hk.edu.alrolio.adminplatform.data.model.EcaPaymentSession
import hk.edu.alrolio.adminplatform.data.network.ApiException
import hk.edu.alrolio.adminplatform.payments.FpsPaymentDeviceSafety

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val sessionStore = SessionStore(application)
    private val repository = TtcRepository()

    private var parentAccessToken: String = ""

    fun setTeacherLoginError(message: String?) {
        setTeacherLoginUiState(
            getTeacherLoginUiState().copy(
                error = message
            )
        )
    }

    /**
     * Any role other than STUDENT is treated as a parent login. On a 401 the current parent
     * session is dropped rather than every stored session.
     */
    private fun handleStudentUnauthorized() {
        if (getSelectedRole() == UserRole.STUDENT) {
            clearStudentSession()
            setFlow(AppFlow.STUDENT_LOGIN)
            return
        }
        removeCurrentParentSession()
        setFlow(AppFlow.PARENT_LOGIN)
    }

    /**
     * Only "enroll" (needs ecaId) and "unenroll" (needs enrollId) send a request. Other inputs
     * just toggle the loading flag.
     */
    private suspend fun runEcaEnrollmentAction(
        action: String,
        ecaId: Int?,
        enrollId: Int?,
        force: Boolean
    ) {
        // With a blank token, nothing is sent and no UI state changes.
        val token = getCurrentStudentAccessToken().trim()
        if (token.isEmpty()) return
        setStudentUiState(
            getStudentUiState().copy(
                ecaActionLoading = true,
                ecaActionError = null,
                ecaActionSuccess = null,
                pendingEcaForceConfirm = null
            )
        )
        try {
            val response = when (action) {
                "enroll" -> {
                    // A bare return here exits the whole function from inside try, so the finally
                    // block still runs and clears ecaActionLoading.
                    val id = ecaId ?: return
                    repository.ecaEnroll(
                        accessToken = token,
                        lang = getLanguage().raw,
                        ecaId = id,
                        force = force
                    )
                }
                "unenroll" -> {
                    val id = enrollId ?: return
                    repository.ecaUnenroll(token, getLanguage().raw, id)
                }
                else -> return
            }
            // A schedule clash on enroll can be overridden by asking the user to force it.
            val needForceConfirm = action == "enroll" &&
                response.ok != true &&
                response.canForce == true &&
                !force &&
                ecaId != null
            val fallback = response.message?.takeIf { it.isNotBlank() }
                ?: teacherCreateLocalized(
                    en = "Schedule conflict detected. Do you want to proceed anyway?",
                    zh = "偵測到時間衝突，是否仍然繼續？"
                )
            val failText = if (action == "enroll") {
                teacherCreateLocalized(
                    en = "Enrollment failed. Please try again.",
                    zh = "報名失敗，請稍後再試。"
                )
            } else {
                teacherCreateLocalized(
                    en = "Action failed. Please try again.",
                    zh = "操作失敗，請稍後再試。"
                )
            }
            setStudentUiState(
                getStudentUiState().copy(
                    ecaState = response.state ?: getStudentUiState().ecaState,
                    ecaActionError = when {
                        // A null ok counts as not failed, so only an explicit false produces an
                        // error message.
                        response.ok != false -> null
                        // While a force confirmation is pending, no error is shown. The clash is
                        // presented through pendingEcaForceConfirm instead.
                        needForceConfirm -> null
                        else -> localizedEcaActionMessage(response, failText)
                    },
                    ecaActionSuccess = when {
                        response.ok == true ->
                            localizedEcaActionMessage(response, response.message ?: "")
                        else -> null
                    },
                    pendingEcaForceConfirm = when {
                        // ecaId!! cannot throw here because needForceConfirm already requires
                        // ecaId != null.
                        needForceConfirm -> PendingEcaForceConfirm(
                            ecaId = ecaId!!,
                            message = localizedEcaActionMessage(response, fallback),
                            clashDays = response.clashDays ?: emptyList()
                        )
                        else -> null
                    }
                )
            )
            // Reload ECA data only after a confirmed success. Failed or force-pending attempts
            // keep the current list.
            if (response.ok == true) refreshEcaData()
        } catch (thrown: ApiException) {
            if (thrown.kind == ApiException.Kind.UNAUTHORIZED) {
                handleStudentUnauthorized()
            } else {
                setStudentUiState(getStudentUiState().copy(ecaActionError = toUserMessage(thrown)))
            }
        } catch (thrown: Throwable) {
            setStudentUiState(getStudentUiState().copy(ecaActionError = toUserMessage(thrown)))
        } finally {
            // Runs on every path, including early returns and exceptions, so the loading flag
            // never stays on.
            setStudentUiState(getStudentUiState().copy(ecaActionLoading = false))
        }
    }

    suspend fun ecaInitiatePayment(paymentMethod: String = ""): EcaPaymentSession? {
        val token = getCurrentStudentAccessToken().trim()
        if (token.isEmpty()) return null
        setStudentUiState(
            getStudentUiState().copy(
                ecaActionLoading = true,
                ecaActionError = null,
                ecaActionSuccess = null
            )
        )
        try {
            var initiateMethod = paymentMethod
            if (initiateMethod.isBlank()) {
                // Without an explicit method, pick HKT FPS only when the HKT gateway offers it.
                val provider = getStudentUiState().ecaState?.gatewayProvider?.trim().orEmpty()
                // Values are trimmed, lowercased and blanks dropped. With provider "HKT" and
                // methods [" HKT_FPS ", ""], the method becomes "hkt_fps". Any other provider
                // leaves it empty.
                val epsMethods = getStudentUiState().ecaState?.gatewayHktMethods.orEmpty()
                    .mapNotNull { it.value?.trim()?.lowercase()?.takeIf { v -> v.isNotEmpty() } }
                initiateMethod = if (
                    provider.equals("hkt", ignoreCase = true) &&
                    "hkt_fps" in epsMethods
                ) {
                    "hkt_fps"
                } else {
                    ""
                }
            }
            val response = repository.ecaInitiatePayment(
                accessToken = token,
                lang = getLanguage().raw,
                paymentMethod = initiateMethod,
                fpsSafetyCheck = !FpsPaymentDeviceSafety.isCompromised()
            )
            setStudentUiState(
                getStudentUiState().copy(
                    ecaState = response.state ?: getStudentUiState().ecaState,
                    ecaActionError = if (response.ok == false) response.message else null,
                    ecaActionSuccess = if (response.ok == true) response.message else null
                )
            )
            // Unlike enroll, this refreshes even when ok is false, so the payment status shown is
            // reloaded either way.
            refreshEcaData()
            // Null when the server returned no payment session, even if ok was true.
            return response.payment
        } catch (thrown: ApiException) {
            if (thrown.kind == ApiException.Kind.UNAUTHORIZED) {
                handleStudentUnauthorized()
            } else {
                setStudentUiState(getStudentUiState().copy(ecaActionError = toUserMessage(thrown)))
            }
            return null
        } catch (thrown: Throwable) {
            setStudentUiState(getStudentUiState().copy(ecaActionError = toUserMessage(thrown)))
            return null
        } finally {
            setStudentUiState(
                getStudentUiState().copy(
                    ecaActionLoading = false
                )
            )
        }
    }

    private fun removeCurrentParentSession() {
        // Capture the token before it is cleared below, so the filter removes the session that was
        // active.
        val activeToken = parentAccessToken
        setParentSessions(getParentSessions().filterNot { it.token == activeToken })
        // Persist right after filtering so the stored list matches memory when the session ends.
        sessionStore.saveParentSessions(getParentSessions())
        sessionStore.clearActiveParentStudentNumber()
        parentAccessToken = ""
        resetSharedStudentSessionState()
    }

    fun setStudentLoginError(message: String?) {
        setStudentLoginUiState(
            getStudentLoginUiState().copy(
                error = message
            )
        )
    }

}
