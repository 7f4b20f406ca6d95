package hk.edu.alrolio.adminplatform.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.ceil

@Composable
private fun SessionChoice(
    state: TeacherAttendanceState,
    text: AttendanceText,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        listOf("AM", "PM").forEach { period ->
            FilterChip(
                selected = state.period == period,
                onClick = { state.changePeriod(period) },
                label = {
                    Text(
                        text.period(period),
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center,
                    )
                },
                enabled = !state.busy && !state.loading,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * The default height means callers that omit it never hit the short-area rule.
 */
internal fun attendanceColumns(
    width: Int,
    height: Int = Int.MAX_VALUE,
): Int {
    // Short areas (height under 250) use width / 80, narrow ones fix 5 columns, and wider ones use
    // width / 135, so 1080 gives 8.
    val widthBased =
        if (height < 250) {
            width / 80
        } else if (width < 600) {
            5
        } else {
            width / 135
        }
    // The result always stays within 4..10; width 300 at height 200 gives 3, raised to 4.
    return widthBased.coerceIn(4, 10)
}

// Height of one card so that 20 cards split over the given columns fit into the available height.
internal fun attendanceCardHeight(
    height: Float,
    columns: Int,
): Float {
    // With 5 columns, 20 cards need 4 rows; a height of 500 then gives (500 - 4 - 3 * 5) / 4 =
    // 120.25.
    val rows = ceil(20.0f / columns)
    val spacing = 5.0f
    val infoHeight = 4.0f
    val gaps = spacing * (rows - 1)
    val cardHeight = (height - infoHeight - gaps) / rows
    // The clamp to 32..180 wins over the fit, so at small heights the cards can overflow the given
    // height.
    return cardHeight.coerceIn(32.0f, 180.0f)
}

@Composable
private fun AttendancePhotoPanel(
    state: TeacherAttendanceState,
    text: AttendanceText,
    onCaptureComplete: () -> Unit,
) {
    var permissionDenied by remember { mutableStateOf(false) }
    var showExplanation by remember { mutableStateOf(false) }
    var showCamera by remember { mutableStateOf(false) }
    var selectedStudent by remember { mutableStateOf<AttendanceStudent?>(null) }
    // While busy, back press and outside taps do not dismiss the panel.
    Dialog(
        onDismissRequest = state::close,
        properties =
            DialogProperties(
                dismissOnBackPress = !state.busy,
                dismissOnClickOutside = !state.busy,
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
    ) {
        // The dialog draws edge to edge, so these paddings keep content out from under the system
        // bars.
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding(),
        ) { photoPanelContent(state, text, onCaptureComplete, permissionDenied, showExplanation, showCamera, selectedStudent, this) }
        // Dismissing this dialog clears the selection, which hides it.
        selectedStudent?.let { student ->
            AlertDialog(
                onDismissRequest = { selectedStudent = null },
                confirmButton = { studentConfirmButton(selectedStudent, text) },
                title = { studentDialogTitle(text) },
                text = { studentDialogText(text, student) },
            )
        }
    }
}
