package hk.edu.alrolio.adminplatform.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun BoxWithConstraintsScope.attendancePhotoPanelBoxContent(
    state: TeacherAttendanceState,
    text: AttendanceText,
    onTakePhoto: () -> Unit,
    activeIndex: MutableState<Int?>,
    targetX: MutableState<Float>,
    targetY: MutableState<Float>,
    dragTargetX: MutableState<Float>,
    dragTargetY: MutableState<Float>,
) {
    val density = LocalDensity.current
    // Starts at 0f and is remembered here, so it outlives recompositions of the body.
    val detectedCanvasWidth = remember { mutableStateOf(0f) }
    Scaffold(
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the title the leftover width, so the picker and close button
                // keep their size.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The parentheses make the fallback cover both branches: a missing title in
                    // the chosen language falls back to the roster's generic title, then to
                    // selectedTitle. An empty string is not null, so it is shown as is.
                    val displayTitle = (if (text.english) {
                        state.roster?.titleEn
                    } else state.roster?.titleZh)
                        ?: state.roster?.title ?: state.selectedTitle(text.english)
                    Text(displayTitle, fontWeight = FontWeight.Bold, maxLines = 1)
                    Text(
                        text.t("Photo attendance", "相片點名"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // ECA rosters get no session picker; the title column then takes the freed width.
                if (!state.isECA()) {
                    Box(
                        modifier = Modifier.widthIn(max = 180.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        SessionChoice(state, text)
                    }
                }
                // Keyed on state so the bound reference is rebuilt only when a different state
                // object arrives, not on every recomposition.
                val closePanel = remember(state) { state::closePhotoAttendance }
                // Disabled while busy, so the panel cannot be closed mid-operation.
                IconButton(onClick = closePanel, enabled = !state.busy) {
                    Icon(Icons.Default.Close, contentDescription = text.t("Close photo attendance", "關閉相片點名"))
                }
            }
        },
        bottomBar = {
            attendancePhotoPanelBottomBar(state, text)
        }
    ) {
        // it is the Scaffold's PaddingValues, so the body can stay clear of the top and bottom
        // bars.
        attendancePhotoPanelBody(
            density, state, text, onTakePhoto, detectedCanvasWidth, activeIndex, targetX, targetY,
            dragTargetX, dragTargetY, it
        )
    }
}
