package hk.edu.alrolio.adminplatform.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Dialog text listing the student's name and every overlapping activity.
@Composable
private fun AttendanceClashDetails(text: AttendanceText, student: AttendanceStudent) {
    // In Chinese mode the Chinese name is used, falling back to the English name when it is empty.
    val name = if (!text.english && student.chineseName.isNotEmpty()) student.chineseName else student.englishName
    // Null clashes count as none; entries are separated by a blank line.
    val details = (student.clashes ?: emptyList()).map { clash ->
        "${clash.code} \u00b7 ${if (text.english) clash.titleEn else clash.titleZh}\n${clash.date} ${clash.start}\u2013${clash.end}"
    }.joinToString("\n\n")
    Text(
        name + "\n\n" + details.ifEmpty {
            // Shown only when there are no clash entries to list.
            text.t("Another activity overlaps this meeting.", "另一個活動與此時段重疊。")
        }
    )
}

// Confirm button that closes the clash dialog.
@Composable
private fun AttendanceClashConfirm(selected: MutableState<AttendanceStudent?>, text: AttendanceText) {
    TextButton(onClick = { selected.value = null }) {
        Text(text.t("OK", "確定"))
    }
}

/**
 * One card per student with a fixed height from the caller; tapping it calls state.mark for that
 * student.
 */
@Composable
private fun AttendancePhotoCard(
    student: AttendanceStudent,
    state: TeacherAttendanceState,
    text: AttendanceText,
    height: Dp,
    onOpenPhoto: () -> Unit
) {
    // Any status other than P, L, E or X gets the grey accent.
    val status = state.status(student)
    // Tint and border follow the student's attendance status.
    val accent = Color(
        when (status) {
            "P" -> 0xFF16825D
            "L" -> 0xFFBA7800
            "E" -> 0xFF3176B8
            "X" -> 0xFFD44957
            else -> 0xFF8794A6
        }
    )
    // LocalContext is read here, during composition, and passed down.
    val context: Context = LocalContext.current
    // Clicks reach state.mark only while the state is editable and neither saving nor loading.
    OutlinedCard(
        onClick = { state.mark(student) },
        enabled = state.editable && !state.saving && !state.loading,
        shape = RoundedCornerShape(7.dp),
        colors = CardDefaults.outlinedCardColors(containerColor = accent.copy(alpha = 0.045f)),
        border = BorderStroke(1.dp, accent.copy(alpha = 0.35f))
    ) {
        BoxWithConstraints(
            Modifier
                .fillMaxWidth()
                .height(height)
                .testTag("attendance-student-" + student.id)
                .background(Color(0xFFF0F3F7))
        ) {
            AttendancePhotoCardBox(text, student, height, status, accent, state, onOpenPhoto, context)
        }
    }
}
