package hk.edu.alrolio.adminplatform.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
private fun ClashIcon(text: AttendanceText) {
    // Clip comes before background so the fill gets rounded corners; padding after background
    // insets the glyph, leaving 15dp inside the 21dp badge.
    Icon(
        imageVector = Icons.Default.Schedule,
        contentDescription = text.t("Time clash details", "撞時間詳情"),
        modifier = Modifier
            .size(21.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(Color(0xFFFFE9A0))
            .padding(3.dp),
        tint = Color(0xFF855500)
    )
}

@Composable
private fun AttendanceError(state: TeacherAttendanceState, text: AttendanceText, onSignIn: () -> Unit) {
    // Renders nothing when there is no issue, so callers can place this unconditionally.
    val issue = state.issue ?: return
    Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.errorContainer) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(text.issue(issue), style = MaterialTheme.typography.bodyMedium)
            // Only an expired session goes to sign-in; every other issue reloads. The button is
            // disabled while busy so a second tap cannot start another request.
            TextButton(
                onClick = { if (issue == AttendanceIssue.EXPIRED) onSignIn() else state.reload() },
                enabled = !state.busy
            ) {
                // Uses the same EXPIRED check as onClick so the label always matches the action.
                Text(
                    if (issue == AttendanceIssue.EXPIRED) {
                        text.t("Sign in again", "重新登入")
                    } else {
                        text.t("Retry", "重試")
                    }
                )
            }
        }
    }
}

@Composable
private fun LoadingAttendance(label: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(20.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
        Spacer(modifier = Modifier.width(12.dp))
        Text(label)
    }
}

// True when the height is at least 90% of the width.
fun attendancePortraitFills(height: Float, width: Float): Boolean = height >= width * 0.9f
