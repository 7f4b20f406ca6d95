/*
 * Shows a teacher the records waiting for approval and the delete requests waiting for review, and
 * sends every button to AppViewModel. Each view model action is wrapped in a small function class
 * held by remember(viewModel), so a callback keeps one instance until the view model changes. The
 * LazyColumn always has a header item. Record rows follow when state.canApprove is true, and
 * request rows when state.canReviewDeleteRequests is true. The key, content-type and item classes
 * index the same lists, so one index means the same row in all three. A delete decision takes two
 * steps: a card writes a (request, approve) pair into pendingDeleteReview, and the dialog at the
 * end confirms it and calls the review.
 */
package hk.edu.alrolio.adminplatform.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import hk.edu.alrolio.adminplatform.AppViewModel
import hk.edu.alrolio.adminplatform.Language
import hk.edu.alrolio.adminplatform.TeacherApprovalUiState
import hk.edu.alrolio.adminplatform.data.model.TeacherDeleteRequestRow
import hk.edu.alrolio.adminplatform.data.model.TeacherRecordRow

/** Records waiting for the teacher's approval, and delete requests waiting for review. */
@Composable
internal fun TeacherApprovalScreen(viewModel: AppViewModel) {
    val language = viewModel.language
    val state = viewModel.teacherApprovalUiState
    val records = state.pendingRecords
    val requests = state.pendingDeleteRequests
    // Holds the request under review and whether the choice is approve (true) or reject (false);
    // null means no confirmation dialog. It lives only in this composition, not in the view model.
    val pendingDeleteReview = remember { mutableStateOf<Pair<TeacherDeleteRequestRow, Boolean>?>(null) }
    // Keyed on viewModel, so the wrapper is made once per view model and the callback passed down
    // keeps the same identity across recompositions.
    val approve = remember(viewModel) { ApproveTeacherRecord(viewModel) }
    val reject = remember(viewModel) { RejectTeacherRecord(viewModel) }
    // Adapts a whole row to the id-based wrapper by passing only it.id; it is remembered on
    // approve, so it changes only when approve does.
    val onApproveSingle: (TeacherRecordRow) -> Unit = remember(approve) { { approve(it.id) } }
    val onRejectSingle: (TeacherRecordRow) -> Unit = remember(reject) { { reject(it.id) } }
    // The view model tracks the selection by record id; this one callback is handed to every
    // record card.
    val onToggleRecord = remember(viewModel) { ToggleTeacherApprovalSelection(viewModel) }
    TeacherScaffold(
        viewModel = viewModel,
        title = tr(language, "Approvals", "批核"),
        onLanguageChange = viewModel::updateLanguage,
        onLogout = viewModel::logout,
        onBack = remember(viewModel) { BackToTeacherRecords(viewModel) },
        actions = {
            IconButton(onClick = remember(viewModel) { RefreshTeacherApprovals(viewModel) }) {
                IconToolTip(tr(language, "Refresh", "重新整理"), Icons.Default.Refresh, tr(language, "Refresh", "重新整理"))
            }
        },
    ) { padding ->
        val recordItem = TeacherApprovalItemContent(records, language, onToggleRecord, state, onApproveSingle, onRejectSingle)
        // Gets the same pendingDeleteReview object as the dialog below, so a card writing to it is
        // what opens that dialog.
        val requestItem = TeacherApprovalDeleteItemContent(requests, state, language, pendingDeleteReview)
        LazyColumn(
            Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // This item is always present; with neither permission the list shows only the
            // progress bar and any error.
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
                    state.errorMessage?.let { ErrorText(it) }
                    // The same flag also gates the record rows further down, so the header
                    // controls and the rows appear together.
                    if (state.canApprove) {
                        // Example: with 3 pending records the English label reads Records waiting
                        // for approval (3).
                        Text(tr(language, "Records waiting for approval (${records.size})", "待批核紀錄（${records.size}）"), color = AppTextPrimary, fontWeight = FontWeight.SemiBold)
                        // Each keystroke goes straight to the view model, and the shown text comes
                        // back through state.approvalNote.
                        OutlinedTextField(
                            value = state.approvalNote,
                            onValueChange = remember(viewModel) { UpdateTeacherApprovalNote(viewModel) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(tr(language, "Approval note", "批核備註")) },
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Disabled when there are no pending records, so Select all never acts
                            // on an empty list from here.
                            OutlinedButton(onClick = remember(viewModel) { SelectAllTeacherApprovals(viewModel) }, enabled = records.isNotEmpty()) {
                                Text(tr(language, "Select all", "全選"))
                            }
                            // Enabled only while at least one record id is selected.
                            OutlinedButton(onClick = remember(viewModel) { ClearTeacherApprovalSelection(viewModel) }, enabled = state.selectedRecordIds.isNotEmpty()) {
                                Text(tr(language, "Clear", "清除"))
                            }
                        }
                        // Disabled when nothing is selected and while isLoading is true.
                        Button(
                            onClick = remember(viewModel) { ApproveSelectedTeacherRecords(viewModel) },
                            enabled = state.selectedRecordIds.isNotEmpty() && !state.isLoading,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(tr(language, "Approve selected (${state.selectedRecordIds.size})", "批核已選（${state.selectedRecordIds.size}）"))
                        }
                        // Shown only after loading ends, so an empty list during a fetch does not
                        // read as nothing to approve.
                        if (records.isEmpty() && !state.isLoading) Text(tr(language, "Nothing to approve.", "沒有待批核紀錄。"), color = AppTextSecondary)
                    }
                }
            }
            if (state.canApprove) {
                // One lazy item per record; keying by record id lets Compose keep a row's state
                // with its record when the order changes, and every row gets the same null content
                // type.
                items(
                    count = records.size,
                    key = TeacherApprovalItemKey({ (it as TeacherRecordRow).id }, records),
                    contentType = TeacherApprovalItemContentType(TeacherApprovalContentType, records),
                ) { recordItem(this, it) }
            }
            // Does not depend on canApprove: a teacher may see either section, both or neither.
            if (state.canReviewDeleteRequests) {
                item {
                    Text(tr(language, "Delete requests (${requests.size})", "刪除申請（${requests.size}）"), color = AppTextPrimary, fontWeight = FontWeight.SemiBold)
                }
                items(
                    count = requests.size,
                    key = TeacherApprovalDeleteItemKey({ "delete-${it.id}" }, requests),
                    contentType = TeacherApprovalDeleteItemContentType(TeacherApprovalNoContentType, requests),
                ) { requestItem(this, it) }
            }
        }
    }
    // The dialog sits outside the scaffold and is composed only while a pair is pending;
    // destructuring yields the request and the approve flag.
    pendingDeleteReview.value?.let { (request, approveDelete) ->
        val review = remember(viewModel) { ReviewTeacherDeleteRequest(viewModel) }
        // Dismissing by an outside tap or Cancel only clears the pending pair; review runs only
        // from Confirm, which clears the pair first and then passes the request id and flag.
        AlertDialog(
            onDismissRequest = { pendingDeleteReview.value = null },
            title = { Text(if (approveDelete) tr(language, "Approve delete", "批准刪除") else tr(language, "Reject request", "拒絕申請")) },
            text = {
                Text(
                    if (approveDelete) {
                        tr(language, "The record will be deleted.", "紀錄將被刪除。")
                    } else {
                        tr(language, "The record will be kept.", "紀錄將會保留。")
                    },
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    pendingDeleteReview.value = null
                    review(request.id, approveDelete)
                }) { Text(tr(language, "Confirm", "確定")) }
            },
            dismissButton = { TextButton(onClick = { pendingDeleteReview.value = null }) { Text(tr(language, "Cancel", "取消")) } },
        )
    }
}

/**
 * Acts on the view model's current selection, so toggles must happen first.
 */
private class ApproveSelectedTeacherRecords(private val viewModel: AppViewModel) : () -> Unit {
  override fun invoke() = viewModel.approveSelectedTeacherRecords()
}

/**
 * Takes a record id, not a list index; it is forwarded unchanged.
 */
private class ApproveTeacherRecord(private val viewModel: AppViewModel) : (Int) -> Unit {
  override fun invoke(recordId: Int) = viewModel.approveTeacherRecord(recordId)
}

/**
 * Clears the selection via the view model; the argument-free call cannot fail here.
 */
private class ClearTeacherApprovalSelection(private val viewModel: AppViewModel) : () -> Unit {
  override fun invoke() = viewModel.clearTeacherApprovalSelection()
}

/**
 * Every call triggers a refresh; this wrapper adds no debounce.
 */
private class RefreshTeacherApprovals(private val viewModel: AppViewModel) : () -> Unit {
  override fun invoke() = viewModel.refreshTeacherApprovals()
}

/**
 * Mirrors ApproveTeacherRecord, taking the same record-id argument.
 */
private class RejectTeacherRecord(private val viewModel: AppViewModel) : (Int) -> Unit {
  override fun invoke(recordId: Int) = viewModel.rejectTeacherRecord(recordId)
}

/**
 * Both outcomes share one call; the approve flag selects which.
 */
private class ReviewTeacherDeleteRequest(private val viewModel: AppViewModel) :
    (Int, Boolean) -> Unit {
  /**
   * The same call serves approve and reject; in this file only the dialog's Confirm button calls
   * it.
   */
  override fun invoke(deleteRequestId: Int, approve: Boolean) =
      viewModel.reviewTeacherDeleteRequest(deleteRequestId, approve)
}

/**
 * No arguments; which records count as "all" is left to the view model.
 */
private class SelectAllTeacherApprovals(private val viewModel: AppViewModel) : () -> Unit {
  override fun invoke() = viewModel.selectAllTeacherApprovals()
}

/**
 * Takes the record id, the same number that the approve and reject wrappers take.
 */
private class ToggleTeacherApprovalSelection(private val viewModel: AppViewModel) : (Int) -> Unit {
  override fun invoke(recordId: Int) = viewModel.toggleTeacherApprovalSelection(recordId)
}

/**
 * Note text passes through unchanged, including empty input.
 */
private class UpdateTeacherApprovalNote(private val viewModel: AppViewModel) : (String) -> Unit {
  override fun invoke(note: String) = viewModel.updateTeacherApprovalNote(note)
}

/**
 * Draws one record card for the lazy list from the records list, state and callbacks given when
 * the screen content last ran, so each card shows that snapshot.
 */
class TeacherApprovalItemContent(
    private val items: List<TeacherRecordRow>,
    private val language: Language,
    private val onToggleRecord: (Int) -> Unit,
    private val state: TeacherApprovalUiState,
    private val onApproveSingle: (TeacherRecordRow) -> Unit,
    private val onRejectSingle: (TeacherRecordRow) -> Unit,
) {
    /**
     * Called from the LazyColumn items lambda with the lazy index, which is also the position in
     * items.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Reads the row at index; an index outside items throws. The row and every callback go to
        // the card content unchanged.
        val row = items[index]
        CardPanel(
            content = {
                TeacherApprovalCardContent(
                    row = row,
                    language = language,
                    onToggleRecord = onToggleRecord,
                    state = state,
                    onApproveSingle = onApproveSingle,
                    onRejectSingle = onRejectSingle,
                )
            },
        )
    }
}

/**
 * pendingDeleteReview is one state shared by every card, not one per row.
 */
class TeacherApprovalDeleteItemContent(
    private val items: List<TeacherDeleteRequestRow>,
    private val state: TeacherApprovalUiState,
    private val language: Language,
    private val pendingDeleteReview: MutableState<Pair<TeacherDeleteRequestRow, Boolean>?>,
) {
    /**
     * Called with the lazy index from the request items; that index must be valid in items, as the
     * key and content-type adapters also assume.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        // The card shows the record that the request is about, together with the request itself.
        val record = row.record
        // isProcessing is true only while this row's id is in processingDeleteRequestIds of the
        // state held by this instance.
        val isProcessing = row.id in state.processingDeleteRequestIds
        // pendingDeleteReview is passed on with isProcessing, so any card can open the shared
        // dialog.
        CardPanel(
            content = {
                TeacherApprovalDeleteCardContent(
                    record = record,
                    language = language,
                    request = row,
                    isProcessing = isProcessing,
                    pendingDeleteReview = pendingDeleteReview,
                )
            },
        )
    }
}

// Default content type for lazy list items: none.
object TeacherApprovalContentType : (Any?) -> Void? {
    /**
     * Every item returns null, so all items share one content type.
     */
    override fun invoke(item: Any?): Void? = null
}

/**
 * Adapts a per-row content-type function to index lookups; an index outside items throws.
 */
class TeacherApprovalItemContentType(
    private val contentType: (TeacherRecordRow) -> Any?,
    private val items: List<TeacherRecordRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/**
 * Index adapter for the delete rows' content type; paired with TeacherApprovalNoContentType, every
 * request row gets null.
 */
class TeacherApprovalDeleteItemContentType(
    private val contentType: (TeacherDeleteRequestRow) -> Any?,
    private val items: List<TeacherDeleteRequestRow>,
) : (Int) -> Any? {
    /**
     * Same index lookup as the record-row version, over delete request rows.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

// Maps a lazy list index to the key of the item at that index.
class TeacherApprovalItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

/**
 * Typed over TeacherDeleteRequestRow, so its key lambda needs no cast, unlike the record key
 * adapter.
 */
class TeacherApprovalDeleteItemKey(
    private val key: (TeacherDeleteRequestRow) -> Any,
    private val items: List<TeacherDeleteRequestRow>,
) : (Int) -> Any {
    /**
     * Maps an index to its row's key; indices outside items throw.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

/**
 * Gives every delete request row the same null content type.
 */
object TeacherApprovalNoContentType : (TeacherDeleteRequestRow) -> Nothing? {
    override fun invoke(item: TeacherDeleteRequestRow): Nothing? = null
}
