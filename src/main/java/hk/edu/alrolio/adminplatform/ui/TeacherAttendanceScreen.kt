package hk.edu.alrolio.adminplatform.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import hk.edu.alrolio.adminplatform.Language

@Composable
fun TeacherAttendanceScreen(
    language: Language,
    token: String,
    onLogout: () -> Unit,
    onBack: () -> Unit,
    bottomBar: @Composable () -> Unit,
    onLanguageChange: (Language) -> Unit = {}
) {
    val scope = rememberCoroutineScope()
    // A new state object is built only when the token changes, so a fresh login drops the previous
    // user's data. The scope lives as long as this composition.
    val s = remember(token) { TeacherAttendanceState(token, scope) }
    NativeTeacherAttendanceScreen(
        language = language,
        state = s,
        onLogout = onLogout,
        onBack = onBack,
        bottomBar = bottomBar,
        onLanguageChange = onLanguageChange
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NativeTeacherAttendanceScreen(
    language: Language,
    state: TeacherAttendanceState,
    onLogout: () -> Unit,
    onBack: () -> Unit,
    bottomBar: @Composable () -> Unit,
    onLanguageChange: (Language) -> Unit = {}
) {
    // Labels are rebuilt only when the language or the ECA mode changes.
    val text = remember(state.isECA, language) { AttendanceText(language,state.isECA) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val context = LocalContext.current
    // Reload the attendance data each time the screen is resumed
    LaunchedEffect(state, lifecycle) {
        // The block is cancelled when the screen leaves RESUMED and starts again on the next
        // resume.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            state.refresh()
        }
    }
    // Back first closes an open class and leaves the screen only when no class is selected.
    val backAction = remember(state, onBack) { { if (state.selectedClass != null) state.close() else onBack() } }
    BackHandler(
        onBack = backAction
    )
    Scaffold(
        topBar = {
            AppTopBar(
                text.t("Attendence", "\u9ede\u540d"),
                language=language,
                onLanguageChange = onLanguageChange,
                actions={ IconButton(onClick = state::close, enabled = !state.busy) { IconToolTip(text.t("Close", "\u95dc\u9589"), Icons.Default.Close, text.t("Close", "\u95dc\u9589")) } },
                showLanguageToggle = true
            )
        },
        bottomBar = bottomBar,
        containerColor = Color(0xFFF6F8FB),
    ) { p ->
        PullToRefreshBox(
            isRefreshing = state.busy && !state.loading && !state.weekLoading,
            onRefresh = state::refresh,
            modifier = Modifier.fillMaxSize().padding(p),
        ) {
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The error shows above the content even while loading is in progress.
                state.error?.let { ErrorText(text.message(it)) }
                // This is recomputed on every recomposition rather than remembered, so it follows
                // the clock.
                val weekStart = currentWeekStartTimestamp()
                if (state.loading) {
                    FullScreenLoading(modifier = Modifier.fillMaxWidth().height(320.dp))
                } else {
                    if (state.isECA) {
                        // In ECA mode, only classes whose id has the "ECA-" prefix get a card.
                        state.classes.filter { it.id.startsWith("ECA-") }.forEach { ec ->
                            ClassWeekAttendanceCard(
                                classRow = ec,
                                rows = state.weekRows,
                                asOfTimestamp = state.weekCountedThroughTimestamp,
                                weekStart = weekStart,
                                busy = state.busy,
                                text = text,
                                onOpen = { p -> state.openClass(ec, p) }
                            )
                        }
                    } else {
                        state.classes.forEach { c ->
                            ClassWeekAttendanceCard(
                                classRow = c,
                                rows = state.weekRows,
                                asOfTimestamp = state.weekCountedThroughTimestamp,
                                weekStart = weekStart,
                                busy = state.busy,
                                text = text,
                                onOpen = { p -> state.openClass(c, p) }
                            )
                        }
                    }
                }
            }
        }
    }
    // This is drawn after the Scaffold so the panel sits on top of it, and only while a class is
    // selected.
    if (state.selectedClass != null) AttendancePhotoPanel(state, text, onLogout)
}
