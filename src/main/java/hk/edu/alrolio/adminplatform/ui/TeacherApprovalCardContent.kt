/*
 * Renders the bodies of two kinds of approval card inside a Compose column: one for a request to
 * delete a teacher record, and one for a record that is waiting for approval. Both cards build
 * their detail lines through ApprovalDetailRow and show "-" wherever a field is missing.
 * ApprovalRemarks adds the remarks line only when there is text to show. The delete card does not
 * act on its own: its buttons write the request paired with an approve or reject flag into a
 * MutableState that the caller owns. The pending-record card passes its tick and its buttons
 * straight to callbacks, and disables them while state.isLoading is true.
 */
package hk.edu.alrolio.adminplatform.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import hk.edu.alrolio.adminplatform.Language
import hk.edu.alrolio.adminplatform.TeacherApprovalUiState
import hk.edu.alrolio.adminplatform.data.model.TeacherDeleteRequestRow
import hk.edu.alrolio.adminplatform.data.model.TeacherRecordRow

/**
 * Card body for a teacher's request to delete a record, where record may be null and each of its
 * fields then shows "-".
 */
@Composable
internal fun ColumnScope.TeacherApprovalDeleteCardContent(
    record: TeacherRecordRow?,
    language: Language,
    request: TeacherDeleteRequestRow,
    isProcessing: Boolean,
    pendingDeleteReview: MutableState<Pair<TeacherDeleteRequestRow, Boolean>?>
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Default.Delete, contentDescription = null, tint = Color(0xFFC62828))
        Text(
            tr(language, "Delete request", "\u522a\u9664\u7533\u8acb"),
            color = AppTextPrimary,
            fontWeight = FontWeight.SemiBold
        )
        // The weighted spacer takes the free width, so the progress spinner sits at the right end
        // of the header.
        Spacer(Modifier.weight(1f))
        // The same isProcessing flag also disables both buttons below, so no second choice can be
        // made while one is in progress.
        if (isProcessing) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        }
    }
    Spacer(Modifier.height(8.dp))
    // Falls back from the display name to the Chinese name, then the English name.
    val misconductName = record?.misconduct?.display
        ?: record?.misconduct?.nameZh
        ?: record?.misconduct?.name
        ?: "-"
    Text(misconductName, color = AppTextPrimary, fontWeight = FontWeight.SemiBold)
    // Missing parts become "-" one by one; for example, classcode 3A, no 12 and a null ename give
    // "3A / 12 / -". This card uses ename, while the pending card uses nameFor(language).
    val studentLine = (record?.student?.classcode ?: "-") + " / " +
        (record?.student?.no ?: "-") + " / " +
        (record?.student?.ename ?: "-")
    Text(studentLine, color = AppTextPrimary.copy(alpha = 0.76f))
    ApprovalDetailRow(tr(language, "Recorded by", "\u8a18\u9304\u8001\u5e2b"), record?.recordedBy)
    ApprovalDetailRow(tr(language, "Requested by", "\u7533\u8acb\u522a\u9664"), request.requestedBy?.name)
    ApprovalRemarks(language, record?.remarks)
    // Unlike the other detail rows, the reason row is left out entirely for a null or blank note
    // instead of showing "-".
    request.requestNote?.takeIf { it.isNotBlank() }?.let { note ->
        ApprovalDetailRow(tr(language, "Reason", "\u7533\u8acb\u539f\u56e0"), note)
    }
    Spacer(Modifier.height(6.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // This button only stores the request paired with true in pendingDeleteReview; acting on
        // that choice is left to whoever reads the state.
        Button(
            onClick = { pendingDeleteReview.value = request to true },
            modifier = Modifier.weight(1f),
            enabled = !isProcessing,
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC62828))
        ) {
            Text(tr(language, "Approve delete", "\u6279\u51c6\u522a\u9664"))
        }
        // Pairs the request with false, which marks it as a rejection in the same shared state.
        OutlinedButton(
            onClick = { pendingDeleteReview.value = request to false },
            modifier = Modifier.weight(1f),
            enabled = !isProcessing,
            shape = RoundedCornerShape(10.dp)
        ) {
            Text(tr(language, "Reject request", "\u62d2\u7d55\u7533\u8acb"), color = AppTextPrimary)
        }
    }
}

/**
 * Card body for one record waiting for approval: the tick that selects it for "approve selected",
 * the record's details, and approve / reject for this record alone.
 */
@Composable
internal fun ColumnScope.TeacherApprovalCardContent(
    row: TeacherRecordRow,
    language: Language,
    onToggleRecord: (Int) -> Unit,
    state: TeacherApprovalUiState,
    onApproveSingle: (TeacherRecordRow) -> Unit,
    onRejectSingle: (TeacherRecordRow) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The tick is derived from state.selectedRecordIds, and toggling it only hands the id to
        // onToggleRecord, so the selection is kept in state and not in this card.
        Checkbox(checked = row.id in state.selectedRecordIds, onCheckedChange = { onToggleRecord(row.id) }, enabled = !state.isLoading)
        Text(
            row.misconduct?.display ?: row.misconduct?.nameZh ?: row.misconduct?.name ?: "-",
            color = AppTextPrimary,
            fontWeight = FontWeight.SemiBold,
        )
    }
    // A blank name from nameFor(language) is turned into null, so it shows "-" rather than an
    // empty gap.
    Text(
        (row.student?.classcode ?: "-") + " / " + (row.student?.no ?: "-") + " / " + (row.student?.nameFor(language)?.ifBlank { null } ?: "-"),
        color = AppTextPrimary.copy(alpha = 0.76f),
    )
    // Uses incidentDate when present, and otherwise the first ten characters of createdAt.
    ApprovalDetailRow(tr(language, "Date", "日期"), row.incidentDate ?: row.createdAt?.take(10))
    // Shows displayAdjustment when it is non-null, and consequence only otherwise.
    ApprovalDetailRow(tr(language, "Consequence", "後果"), row.displayAdjustment ?: row.consequence)
    ApprovalDetailRow(tr(language, "Recorded by", "\u8a18\u9304\u8001\u5e2b"), row.recordedBy)
    ApprovalRemarks(language, row.remarks)
    Spacer(Modifier.height(6.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Approve and reject act on this row alone, whether or not it is ticked for "approve
        // selected".
        Button(
            onClick = { onApproveSingle(row) },
            modifier = Modifier.weight(1f),
            enabled = !state.isLoading,
            shape = RoundedCornerShape(10.dp),
        ) {
            Text(tr(language, "Approve", "批核"))
        }
        OutlinedButton(
            onClick = { onRejectSingle(row) },
            modifier = Modifier.weight(1f),
            enabled = !state.isLoading,
            shape = RoundedCornerShape(10.dp),
        ) {
            Text(tr(language, "Reject", "拒絕"), color = AppTextPrimary)
        }
    }
}

/** One labelled detail of a card; a missing value shows "-". */
@Composable
internal fun ApprovalDetailRow(label: String, value: String?) {
    Row(Modifier.padding(vertical = 2.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, color = AppTextSecondary, style = MaterialTheme.typography.bodySmall)
        // Null and blank values both show "-", so a value of spaces only is treated as missing.
        Text(value?.takeIf { it.isNotBlank() } ?: "-", color = AppTextPrimary, style = MaterialTheme.typography.bodySmall)
    }
}

/** The record's remarks, when it has any. */
@Composable
internal fun ApprovalRemarks(language: Language, remarks: String?) {
    // Null or blank remarks skip the whole row, so unlike other details no "-" placeholder
    // appears.
    remarks?.takeIf { it.isNotBlank() }?.let {
        ApprovalDetailRow(tr(language, "Remarks", "備註"), it)
    }
}
