package hk.edu.alrolio.adminplatform

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import hk.edu.alrolio.adminplatform.data.SessionStore
import java.time.LocalDate
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val sessionStore = SessionStore(application)

    fun refreshStudentData() {
        viewModelScope.launch {
            // Unlike a term change, this refresh shows no loading indicator.
            loadStudentData(showLoading = false)
        }
    }

    fun selectStudentPortalTab(tab: PortalTab) {
        setStudentUiState(studentUiState.copy(selectedTab = tab))

        // Load tab content lazily the first time the tab is opened
        if (tab == PortalTab.ECA && studentUiState.ecaState == null && !studentUiState.isEcaLoading) {
            refreshEcaData()
        }

        if (tab == PortalTab.CALENDAR && schoolCalendarUiState.response == null && !schoolCalendarUiState.isLoading) {
            loadSchoolCalendar(month = LocalDate.now().monthValue)
        }
        // Unlike ECA and calendar, the assignment board reloads every time this tab is selected.
        if (tab == PortalTab.ASSIGNMENT) {
            loadAssignmentBoard()
        }
    }

    fun selectStudentTerm(termKey: String) {
        viewModelScope.launch {
            val normalized = normalizedStudentTermKey(termKey)
            // Comparing the normalized key means reselecting the current term skips the save and
            // reload.
            if (studentUiState.selectedTermKey == normalized) return@launch

            // The term is persisted before the reload starts, so the choice is kept even if
            // loading fails.
            sessionStore.saveSelectedTermKey(normalized)
            setStudentUiState(studentUiState.copy(selectedTermKey = normalized))
            loadStudentData(showLoading = true)
        }
    }

}
