package hk.edu.alrolio.adminplatform

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import hk.edu.alrolio.adminplatform.data.SessionStore
import hk.edu.alrolio.adminplatform.data.StoredParentSession
import kotlinx.coroutines.launch

// This file shows part of the AppViewModel class: the role and account switching, parent and
// teacher session handling, language changes, and input handling for the login and OTP forms.
// Members used here but declared in other parts of the class:
//   private fun setFlow(flow: AppFlow)
//   fun getFlow(): AppFlow
//   private fun setLanguage(language: Language)
//   fun getLanguage(): Language
//   private fun setSelectedRole(role: UserRole)
//   fun getParentSessions(): List<StoredParentSession>
//   private fun setLoginUiState(state: LoginUiState)
//   fun getLoginUiState(): LoginUiState
//   internal fun setOtpUiState(state: OtpUiState)
//   fun getOtpUiState(): OtpUiState
//   private fun clearOtpResendCooldown()
//   fun refreshStudentData()
//   suspend fun loadStudentData(showLoading: Boolean)
//   suspend fun loadTeacherRecordsInternal(Boolean, Boolean with a default value)
//   fun refreshTeacherRecords()
//   fun refreshTeacherMyClass()
//   fun refreshTeacherStudentProfile()
//   fun closeTeacherStudentProfile()
//   fun loadTeacherApprovals(showLoading: Boolean)
//   fun backToTeacherRecords()
//   fun backToTeacherSummons()
//   suspend fun registerCurrentAppDeviceIfPossible(force: Boolean): Boolean
//   private fun resetSharedStudentSessionState()
//   private suspend fun loadTeacherMe(): Boolean
class AppViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var sessionStore: SessionStore

    private var parentAccessToken: String? = null
    private var teacherAccessToken: String? = null

    fun chooseTeacherRole() {
        setSelectedRole(UserRole.TEACHER)
        // A blank or whitespace-only stored token goes straight to the login form without any
        // network call.
        val stored = sessionStore.teacherToken().trim()
        if (stored.isBlank()) {
            setFlow(AppFlow.TEACHER_LOGIN)
            return
        }

        // The token is set before loadTeacherMe runs. If that load fails, the user is sent back to
        // login and no device registration or record load happens.
        teacherAccessToken = stored
        viewModelScope.launch {
            val loaded = loadTeacherMe()
            if (!loaded) {
                setFlow(AppFlow.TEACHER_LOGIN)
                return@launch
            }
            registerCurrentAppDeviceIfPossible(force = true)
            loadTeacherRecordsInternal(true)
        }
    }

    /**
     * This reads the persisted token, not the in-memory one.
     */
    fun hasTeacherSession(): Boolean = sessionStore.teacherToken().isNotBlank()

    fun addParentAccount() {
        setSelectedRole(UserRole.PARENT)
        // Both forms are reset so that a newly added account starts empty rather than showing the
        // previous parent's input.
        setLoginUiState(LoginUiState())
        setOtpUiState(OtpUiState())
        setFlow(AppFlow.PARENT_LOGIN)
    }

    fun switchToParent(studentNumber: String) {
        // An unknown student number does nothing, and the current session stays active.
        val account = getParentSessions().firstOrNull { it.studentNumber == studentNumber } ?: return
        viewModelScope.launch {
            activateParentSession(account)
        }
    }

    fun switchToTeacherAccount() {
        chooseTeacherRole()
    }

    /**
     * This falls back to the first stored session when the saved active number matches none. It
     * returns null only when no parent sessions are stored.
     */
    private fun preferredParentSession(): StoredParentSession? {
        val activeStudentNumber = sessionStore.activeParentStudentNumber()
        return getParentSessions().firstOrNull { it.studentNumber == activeStudentNumber }
            ?: getParentSessions().firstOrNull()
    }

    /**
     * The token and the active student number are set before the shared state is reset, so the
     * reload that follows uses the newly chosen account.
     */
    private suspend fun activateParentSession(session: StoredParentSession) {
        setSelectedRole(UserRole.PARENT)
        parentAccessToken = session.token
        sessionStore.saveActiveParentStudentNumber(session.studentNumber)
        resetSharedStudentSessionState()
        registerCurrentAppDeviceIfPossible(force = true)
        loadStudentData(showLoading = true)
    }

    fun chooseStudentRole() {
        setSelectedRole(UserRole.STUDENT)
        setFlow(AppFlow.STUDENT_LOGIN)
    }

    fun goBackToRoleSelection() {
        setFlow(AppFlow.ROLE_SELECTION)
    }

    fun goToParentLogin() {
        clearOtpResendCooldown()
        setFlow(AppFlow.PARENT_LOGIN)
    }

    fun navigateBack() {
        when (getFlow()) {
            AppFlow.PARENT_LOGIN, AppFlow.STUDENT_LOGIN, AppFlow.TEACHER_LOGIN -> goBackToRoleSelection()
            AppFlow.PARENT_OTP -> goToParentLogin()
            // Back does nothing on the signed-in home screens.
            AppFlow.PARENT_STUDENT -> Unit
            AppFlow.TEACHER_RECORDS -> Unit
            AppFlow.TEACHER_MY_CLASS -> backToTeacherRecords()
            AppFlow.TEACHER_STUDENT_PROFILE -> closeTeacherStudentProfile()
            AppFlow.TEACHER_CREATE -> backToTeacherRecords()
            AppFlow.TEACHER_APPROVAL -> backToTeacherRecords()
            AppFlow.TEACHER_SUMMON_CREATE -> backToTeacherSummons()
            AppFlow.TEACHER_ASSIGNMENT_BOARD -> backToTeacherRecords()
            AppFlow.TEACHER_ATTENDANCE -> backToTeacherRecords()
            else -> Unit
        }
    }

    fun updateLanguage(next: Language) {
        // Picking the current language again skips both the device re-registration and the screen
        // refresh.
        if (getLanguage() == next) return
        setLanguage(next)
        sessionStore.saveLanguage(next)
        viewModelScope.launch {
            registerCurrentAppDeviceIfPossible(force = true)
        }
        // Only screens holding fetched data are reloaded after a language change.
        when (getFlow()) {
            AppFlow.PARENT_STUDENT -> refreshStudentData()
            AppFlow.TEACHER_RECORDS -> refreshTeacherRecords()
            AppFlow.TEACHER_MY_CLASS -> refreshTeacherMyClass()
            AppFlow.TEACHER_STUDENT_PROFILE -> refreshTeacherStudentProfile()
            AppFlow.TEACHER_APPROVAL -> loadTeacherApprovals(showLoading = false)
            else -> Unit
        }
    }

    // Each form edit also clears the last error shown on the form.
    fun onParentStudentNumberChanged(value: String) {
        // Non-digits are dropped, so "A12 345" becomes "12345".
        setLoginUiState(getLoginUiState().copy(studentNumber = value.filter(Char::isDigit), errorMessage = null))
    }

    fun onParentPhoneChanged(value: String) {
        setLoginUiState(getLoginUiState().copy(phone = value.filter(Char::isDigit), errorMessage = null))
    }

    fun onParentEmailChanged(value: String) {
        setLoginUiState(getLoginUiState().copy(email = value.trim(), errorMessage = null))
    }

    fun onParentOtpChannelChanged(value: ParentOtpChannel) {
        setLoginUiState(getLoginUiState().copy(otpChannel = value, errorMessage = null))
    }

    fun onOtpChanged(value: String) {
        // This keeps only digits, capped at six. For example, "12-34 5678" becomes "123456".
        setOtpUiState(getOtpUiState().copy(code = value.filter(Char::isDigit).take(6), errorMessage = null))
    }

}
