/*
 * Renders three teacher screens: conduct records, the teacher's own class roster and one student's
 * conduct profile. Small function-object classes wrap the view-model calls and the lazy-list
 * content, key and content-type lambdas. Each screen reads its UI state from AppViewModel on every
 * composition. Taps flow back through callbacks that are remembered on the view model, and the
 * results return as new state. The records list keeps one local value, the row awaiting delete
 * confirmation: a card sets it and the dialog clears it before deleting. Paging starts from the
 * item renderer, which reports a row id when one of the last two rows is shown.
 */
package hk.edu.alrolio.adminplatform.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import hk.edu.alrolio.adminplatform.AppFlow
import hk.edu.alrolio.adminplatform.AppViewModel
import hk.edu.alrolio.adminplatform.Language
import hk.edu.alrolio.adminplatform.TeacherRecordsUiState
import hk.edu.alrolio.adminplatform.data.model.ConductRecord
import hk.edu.alrolio.adminplatform.data.model.TeacherMyClassStudentRow
import hk.edu.alrolio.adminplatform.data.model.TeacherRecordRow
import hk.edu.alrolio.adminplatform.data.model.TeacherRecordStudentInfo
import hk.edu.alrolio.adminplatform.data.model.idOrEmpty
import hk.edu.alrolio.adminplatform.ui.theme.ErrorRed
import hk.edu.alrolio.adminplatform.ui.theme.SuccessGreen
import kotlinx.coroutines.CoroutineScope

/** The teacher's home: conduct records with search, status filter, "mine only", paging and delete. */
@Composable
internal fun TeacherRecordsScreen(viewModel: AppViewModel) {
    // language, state and records are read from the view model on every composition and are not
    // copied into local state, so each recomposition sees what the view model currently holds.
    val language = viewModel.language
    val state = viewModel.teacherRecordsUiState
    val records = state.records
    // Holds the row whose delete dialog is open, and null means no dialog. It is remembered
    // without a key, so it survives recomposition but starts null again if this composable leaves
    // the composition.
    val pendingDelete = remember { mutableStateOf<TeacherRecordRow?>(null) }
    // Every action object is remembered with viewModel as its key. The same instances therefore
    // reach the children until the view model instance changes, which keeps their parameters
    // stable across recompositions.
    val refresh = remember(viewModel) { RefreshTeacherRecordsAction(viewModel) }
    val onQuery = remember(viewModel) { UpdateTeacherRecordsQueryAction(viewModel) }
    val onStatus = remember(viewModel) { UpdateTeacherRecordsStatusAction(viewModel) }
    val onMineOnly = remember(viewModel) { UpdateTeacherRecordsMineOnlyAction(viewModel) }
    val canDelete = remember(viewModel) { CanCurrentTeacherDeleteAction(viewModel) }
    val requiresApproval = remember(viewModel) { TeacherDeleteRequiresApprovalAction(viewModel) }
    val deleteRecord = remember(viewModel) { DeleteTeacherRecordAction(viewModel) }
    val loadMore = remember(viewModel) { LoadMoreTeacherRecordsAction(viewModel) }
    // Passes AppFlow.TEACHER_RECORDS with the student number, which separates this entry point
    // from the My class screen, whose callback passes TEACHER_MY_CLASS.
    val openProfile: (String) -> Unit = remember(viewModel) { { viewModel.openTeacherStudentProfile(it, AppFlow.TEACHER_RECORDS) } }
    TeacherScaffold(
        viewModel = viewModel,
        title = tr(language, "Conduct records", "操行紀錄"),
        onLanguageChange = remember(viewModel) { UpdateTeacherLanguageAction(viewModel) },
        onLogout = viewModel::logout,
        actions = {
            IconButton(onClick = refresh) {
                IconToolTip(tr(language, "Refresh", "重新整理"), Icons.Default.Refresh, tr(language, "Refresh", "重新整理"))
            }
        },
        floatingActionButton = {
            FloatingActionButton(onClick = remember(viewModel) { OpenTeacherCreate(viewModel) }, containerColor = AppAccent) {
                // The button's handler is an OpenTeacherCreate remembered on viewModel. This icon
                // supplies only the tooltip text and the visual.
                IconToolTip(tr(language, "New record", "新增紀錄"), Icons.Default.Add, tr(language, "New record", "新增紀錄"))
            }
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // The filter controls sit in their own padded column above the LazyColumn, so they
            // stay in place while only the record list scrolls.
            Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Shows state.query and forwards every edit through onQuery, so the text displayed
                // is always what the view model stores. The same refresh object used by the
                // toolbar button is passed as the field's last argument.
                SearchField(language, state.query, onQuery, tr(language, "Search student or class", "搜尋學生或班別"), refresh)
                // The empty key stands for All. selected is compared with state.statusFilter, so
                // an empty filter highlights All, and each choice sends its key string ("",
                // "pending", "approved" or "rejected") through onStatus.
                TeacherChoiceRow(
                    options = listOf(
                        "" to tr(language, "All", "全部"),
                        "pending" to tr(language, "Pending", "待批核"),
                        "approved" to tr(language, "Approved", "已批核"),
                        "rejected" to tr(language, "Rejected", "已拒絕"),
                    ),
                    selected = state.statusFilter,
                    onSelect = onStatus,
                )
                // Tapping the label row negates the current state value, and the checkbox passes
                // its own new value. Both paths end in onMineOnly, so the view model's state stays
                // the only source of the flag.
                Row(Modifier.clickable { onMineOnly(!state.mineOnly) }, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = state.mineOnly, onCheckedChange = onMineOnly)
                    Text(tr(language, "Only records I made", "只顯示我的紀錄"))
                }
                // The success and error messages are independent, so both can show at once, each
                // only while it is non-null.
                state.successMessage?.let { Text(it, color = SuccessGreen) }
                state.errorMessage?.let { ErrorText(it) }
            }
            // The progress bar is drawn above the list rather than in its place, so the records
            // already loaded stay visible during a reload.
            if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            // The empty message is hidden while loading, so a first fetch does not briefly show
            // "No records." before data arrives.
            if (records.isEmpty() && !state.isLoading) {
                Text(tr(language, "No records.", "沒有紀錄。"), Modifier.padding(16.dp), color = AppTextSecondary)
            }
            // A new renderer is built on each composition of this content, carrying the current
            // records and state, so rows see the latest deletingRecordIds and list length.
            val recordItem = TeacherRecordItem(records, language, state, canDelete, openProfile, loadMore, pendingDelete)
            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keys come from row.id, so rows keep their remembered callbacks and scroll
                // position when records shift. LazyColumn requires keys to be unique, so records
                // must not repeat an id.
                items(
                    count = records.size,
                    key = TeacherRecordItemKey({ _, row -> row.id }, records),
                    contentType = TeacherRecordContentType(records),
                ) { recordItem(this, it) }
            }
        }
    }
    // The dialog sits outside the scaffold content and appears whenever pendingDelete holds a row.
    // needsApproval is asked for that row on each composition of the dialog.
    pendingDelete.value?.let { row ->
        val needsApproval = requiresApproval(row)
        // Confirm clears pendingDelete before calling deleteRecord, so the dialog closes at once.
        // Any progress then shows on the card through deletingRecordIds. Dismissing or cancelling
        // only clears the row.
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            title = { Text(tr(language, "Delete record", "刪除紀錄")) },
            text = {
                Text(
                    if (needsApproval) {
                        // The wording follows needsApproval rather than row.status, so the view
                        // model's rule decides whether the text and button speak of a request or a
                        // direct delete.
                        tr(language, "This record is approved. A delete request will be sent for approval.", "此紀錄已批核，將提交刪除申請待批核。")
                    } else {
                        tr(language, "Delete this record?", "確定刪除此紀錄？")
                    },
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    pendingDelete.value = null
                    deleteRecord(row)
                }) { Text(if (needsApproval) tr(language, "Request delete", "申請刪除") else tr(language, "Delete", "刪除"), color = ErrorRed) }
            },
            dismissButton = { TextButton(onClick = { pendingDelete.value = null }) { Text(tr(language, "Cancel", "取消")) } },
        )
    }
}

/**
 * Both names are trimmed, and the display language's name is preferred, with the other as the
 * fallback. For example, EN with ename "  " and cname "陳大文" returns "陳大文". If both are blank the
 * result is "".
 */
internal fun TeacherRecordStudentInfo.nameFor(language: Language): String {
    val english = ename.orEmpty().trim()
    val chinese = cname.orEmpty().trim()
    return if (language == Language.EN) english.ifBlank { chinese } else chinese.ifBlank { english }
}

/** One record in the teacher's list: item, student (opens the profile), date, status and delete. */
@Composable
internal fun TeacherRecordCard(
    row: TeacherRecordRow,
    language: Language,
    isDeleting: Boolean,
    canDelete: Boolean,
    onDelete: () -> Unit,
    onOpenProfile: () -> Unit,
) {
    // The card has a top row with the item, the student and the delete control, then the detail
    // lines below it.
    CardPanel {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // The label falls back from display to nameZh, then name, then "-". Only null
                // moves to the next choice, so an empty display string is shown as it is.
                Text(
                    row.misconduct?.display ?: row.misconduct?.nameZh ?: row.misconduct?.name ?: "-",
                    color = AppTextPrimary,
                    fontWeight = FontWeight.SemiBold,
                )
                // Joins class, number and name with " / ", and ifBlank { null } turns a blank name
                // into "-". For example, classcode "3A", no null and blank names give "3A / - /
                // -". The whole line is clickable, and the open action ignores taps when the row
                // has no usable student number.
                Text(
                    listOf(row.student?.classcode ?: "-", row.student?.no ?: "-", row.student?.nameFor(language)?.ifBlank { null } ?: "-").joinToString(" / "),
                    modifier = Modifier.clickable(onClick = onOpenProfile),
                    color = AppAccent,
                )
            }
            // While the row's id is in deletingRecordIds, a spinner takes the place of the delete
            // button, so the button is not offered again for that row until the id leaves the set.
            if (isDeleting) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            } else if (canDelete) {
                IconButton(onClick = onDelete) {
                    IconToolTip(tr(language, "Delete", "刪除"), Icons.Default.Delete, tr(language, "Delete", "刪除"))
                }
            }
        }
        // listOfNotNull drops missing parts before joining with " · ". The date is incidentDate,
        // or else the first ten characters of createdAt. The second part is displayAdjustment, or
        // else consequence. A null or empty status yields no label and is dropped.
        Text(
            listOfNotNull(
                row.incidentDate ?: row.createdAt?.take(10),
                row.displayAdjustment ?: row.consequence,
                teacherRecordStatusLabel(language, row.status),
            ).joinToString(" · "),
            color = AppTextSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
        // deleteRequestPending is nullable, so the comparison with true treats null and false
        // alike and hides the notice.
        if (row.deleteRequestPending == true) {
            Text(tr(language, "Delete request pending", "刪除申請待批核"), color = ErrorRed, style = MaterialTheme.typography.bodySmall)
        }
        // Blank recordedBy and remarks are skipped the same way null ones are, so no empty
        // "Recorded by" line appears.
        row.recordedBy?.takeIf { it.isNotBlank() }?.let {
            Text(tr(language, "Recorded by $it", "記錄老師：$it"), color = AppTextSecondary, style = MaterialTheme.typography.bodySmall)
        }
        row.remarks?.takeIf { it.isNotBlank() }?.let { Text(it, color = AppTextPrimary) }
    }
}

/**
 * Known statuses match regardless of case, so "APPROVED" gets the localized Approved label. Null
 * or empty gives null, which listOfNotNull then drops. Any other value, such as "archived", is
 * returned as given, not lowercased.
 */
private fun teacherRecordStatusLabel(language: Language, status: String?): String? = when (status?.lowercase()) {
    null, "" -> null
    "pending" -> tr(language, "Pending", "待批核")
    "approved" -> tr(language, "Approved", "已批核")
    "rejected" -> tr(language, "Rejected", "已拒絕")
    else -> status
}

/** The students of the teacher's own class; a tap opens the student's profile. */
@Composable
internal fun TeacherMyClassScreen(viewModel: AppViewModel) {
    // Reads the same way as the records screen: values are taken from the view model on each
    // composition, and the profile callback is remembered on viewModel.
    val language = viewModel.language
    val state = viewModel.teacherMyClassUiState
    val students = state.students
    // Passes AppFlow.TEACHER_MY_CLASS, so a profile opened here is tagged with this screen as its
    // origin.
    val openProfile: (String) -> Unit = remember(viewModel) { { viewModel.openTeacherStudentProfile(it, AppFlow.TEACHER_MY_CLASS) } }
    // onLanguageChange is bound straight to viewModel::updateLanguage, the same method
    // UpdateTeacherLanguageAction calls on the records screen.
    TeacherScaffold(
        viewModel = viewModel,
        title = tr(language, "My class", "我的班"),
        onLanguageChange = viewModel::updateLanguage,
        onLogout = viewModel::logout,
        onBack = remember(viewModel) { BackToTeacherRecords(viewModel) },
        actions = {
            IconButton(onClick = remember(viewModel) { RefreshTeacherMyClassAction(viewModel) }) {
                IconToolTip(tr(language, "Refresh", "重新整理"), Icons.Default.Refresh, tr(language, "Refresh", "重新整理"))
            }
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The class picker appears only when the teacher has more than one class. Choosing
                // one calls loadTeacherMyClass with that className and showLoading set to true.
                if (state.classes.size > 1) {
                    // Each option's key is the className, and its label joins className and
                    // roleLabel without null or blank parts. For example, "5B" with roleLabel
                    // "Class teacher" gives "5B · Class teacher", and "5B" with no role gives
                    // "5B".
                    TeacherChoiceRow(
                        options = state.classes.map { it.className to listOf(it.className, it.roleLabel).filter { part -> !part.isNullOrBlank() }.joinToString(" · ") },
                        selected = state.selectedClassName,
                        onSelect = { viewModel.loadTeacherMyClass(it, showLoading = true) },
                    )
                }
                // A blank class name or academic year is dropped. The count part is never blank,
                // so it always shows, for example "0 students" when nothing is loaded.
                Text(
                    listOf(state.selectedClassName, state.academicYear, tr(language, "${state.studentCount} students", "${state.studentCount} 位學生"))
                        .filter { it.isNotBlank() }.joinToString(" · "),
                    color = AppTextSecondary,
                )
                state.errorMessage?.let { ErrorText(it) }
            }
            if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            // The renderer is rebuilt each composition with the current students, language and
            // callback. Its index comes from the items count, which is students.size.
            val studentItem = TeacherMyClassItemContent(students, language, openProfile)
            LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Keys are student row ids, and TeacherMyClassNoContentType gives every row the
                // same null content type.
                items(
                    count = students.size,
                    key = TeacherMyClassItemKey({ it.id }, students),
                    contentType = TeacherMyClassItemContentType(TeacherMyClassNoContentType, students),
                ) { studentItem(this, it) }
            }
        }
    }
}

@Composable
internal fun TeacherMyClassStudentCard(language: Language, row: TeacherMyClassStudentRow, onClick: () -> Unit) {
    // The whole card is the click target, unlike the records card, where only the student line
    // opens the profile.
    CardPanel(Modifier.clickable(onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Shows "-" when both names are blank after trimming.
                Text(row.student.nameFor(language).ifBlank { "-" }, color = AppTextPrimary, fontWeight = FontWeight.SemiBold)
                Text("${row.student.classcode ?: "-"} / ${row.student.no ?: "-"}", color = AppTextSecondary, style = MaterialTheme.typography.bodySmall)
            }
            // markDirection is non-null here and compared in lower case, so "UP" and "up" both
            // give the up arrow, and any other value gives none. For example, currentMark 85 with
            // "down" shows "85 ↓".
            val arrow = when (row.markDirection.lowercase()) {
                "up" -> " ↑"
                "down" -> " ↓"
                else -> ""
            }
            Text("${row.currentMark}$arrow", color = AppAccent, fontWeight = FontWeight.Bold)
        }
        // The latest-record line shows only when latestRecord is non-null, and its label uses the
        // same display, nameZh, name, "-" fallback as the records card.
        row.latestRecord?.let { latest ->
            Text(
                tr(language, "Latest: ", "最近：") + (latest.misconduct?.display ?: latest.misconduct?.nameZh ?: latest.misconduct?.name ?: "-"),
                color = AppTextSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** A student's conduct page as a teacher sees it: header, terms, escalation and approved records. */
@Composable
internal fun TeacherStudentProfileScreen(viewModel: AppViewModel) {
    // The screen's title falls back to the localized "Student" while studentName is blank, for
    // example before the profile has loaded.
    val language = viewModel.language
    val state = viewModel.teacherStudentProfileUiState
    val records = state.records
    // selectTerm receives one of the picker keys built below and is remembered on viewModel.
    val selectTerm = remember(viewModel) { SelectTeacherStudentProfileTermAction(viewModel) }
    TeacherScaffold(
        viewModel = viewModel,
        title = state.studentName.ifBlank { tr(language, "Student", "學生") },
        onLanguageChange = viewModel::updateLanguage,
        onLogout = viewModel::logout,
        onBack = remember(viewModel) { CloseTeacherStudentProfileAction(viewModel) },
        actions = {
            IconButton(onClick = remember(viewModel) { RefreshTeacherStudentProfileAction(viewModel) }) {
                IconToolTip(tr(language, "Refresh", "重新整理"), Icons.Default.Refresh, tr(language, "Refresh", "重新整理"))
            }
        },
    ) { padding ->
        val recordItem = remember(records, language) { TeacherStudentProfileScreenItem(records, language) }
        LazyColumn(
            Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The header is a single leading item, so it scrolls away with the records instead of
            // staying pinned.
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Joins class, class number and student number, dropping any blank part, so a
                    // student with no class number shows just two parts.
                    Text(
                        listOf(state.className, state.classNo, state.studentNumber).filter { it.isNotBlank() }.joinToString(" · "),
                        color = AppTextSecondary,
                    )
                    // The mark line is omitted while currentMark is blank rather than showing an
                    // empty value.
                    if (state.currentMark.isNotBlank()) {
                        Text(tr(language, "Conduct mark: ${state.currentMark}", "操行分：${state.currentMark}"), color = AppTextPrimary, fontWeight = FontWeight.SemiBold)
                    }
                    // Fixed keys "current" and "all" come first, then one option per term with a
                    // non-null id, keyed by that id as a string. A term with id 7, academicYear X
                    // and termNo 2 gives key "7" with label "X Term 2". Terms without an id are
                    // left out.
                    TeacherChoiceRow(
                        options = listOf("current" to tr(language, "Current term", "本學期"), "all" to tr(language, "All", "全部")) +
                            state.availableTerms.mapNotNull { term ->
                                term.id?.let { it.toString() to listOfNotNull(term.academicYear, term.termNo?.let { no -> tr(language, "Term $no", "第${no}學期") }).joinToString(" ") }
                            },
                        selected = state.selectedTermKey,
                        onSelect = selectTerm,
                    )
                    if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
                    state.errorMessage?.let { ErrorText(it) }
                    // Each escalation row prints as name: count/total. Missing values show as "-"
                    // and 0, so a null itemName, a progressCount of 2 and a null total give "-:
                    // 2/0".
                    state.escalationRows.forEach { row ->
                        Text(
                            "${row.itemName ?: "-"}: ${row.progressCount ?: 0}/${row.progressTotal ?: 0}",
                            color = AppTextSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The empty message lives inside the header item and is hidden while loading,
                    // as on the records screen.
                    if (records.isEmpty() && !state.isLoading) {
                        Text(tr(language, "No records.", "沒有紀錄。"), color = AppTextSecondary)
                    }
                }
            }
            // Each key comes from idOrEmpty after casting the item to ConductRecord, and the cast
            // throws if an item is of another type. Every record's content type is null through
            // TeacherStudentProfileScreenNullKey.
            items(
                count = records.size,
                key = TeacherStudentProfileScreenItemKey({ (it as ConductRecord).idOrEmpty() }, records),
                contentType = TeacherStudentProfileScreenContentType(TeacherStudentProfileScreenNullKey, records),
            ) { recordItem.invoke(this, it, currentComposer, 0) }
        }
    }
}

/**
 * Exposes refreshTeacherRecords as a no-argument callback for the UI.
 */
internal class RefreshTeacherRecordsAction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.refreshTeacherRecords()
}

/**
 * Forwards each query string unchanged to updateTeacherRecordsQuery, with no trimming here.
 */
internal class UpdateTeacherRecordsQueryAction(
    private val viewModel: AppViewModel,
) : (String) -> Unit {
    override fun invoke(query: String) = viewModel.updateTeacherRecordsQuery(query)
}

/**
 * Forwards the status string unchanged, with no validation in this class.
 */
internal class UpdateTeacherRecordsStatusAction(
    private val viewModel: AppViewModel,
) : (String) -> Unit {
    /**
     * Receives a filter key from the status row: "" for All, or "pending", "approved" or
     * "rejected".
     */
    override fun invoke(status: String) = viewModel.updateTeacherRecordsStatus(status)
}

/**
 * Forwards the mine-only toggle value to updateTeacherRecordsMineOnly unchanged.
 */
internal class UpdateTeacherRecordsMineOnlyAction(
    private val viewModel: AppViewModel,
) : (Boolean) -> Unit {
    override fun invoke(mineOnly: Boolean) = viewModel.updateTeacherRecordsMineOnly(mineOnly)
}

/**
 * Predicate over a row that returns canCurrentTeacherDelete's result unchanged.
 */
internal class CanCurrentTeacherDeleteAction(
    private val viewModel: AppViewModel,
) : (TeacherRecordRow) -> Boolean {
    /**
     * Evaluated for each card on every composition of its row, and false leaves the card with no
     * delete button at all.
     */
    override fun invoke(row: TeacherRecordRow): Boolean = viewModel.canCurrentTeacherDelete(row)
}

/**
 * Predicate over a row that is true when teacherDeleteRequiresApproval says the delete needs
 * approval.
 */
internal class TeacherDeleteRequiresApprovalAction(
    private val viewModel: AppViewModel,
) : (TeacherRecordRow) -> Boolean {
    /**
     * Consulted only while the delete dialog is open, to choose its text and button label.
     */
    override fun invoke(row: TeacherRecordRow): Boolean =
        viewModel.teacherDeleteRequiresApproval(row)
}

/**
 * Forwards the row to deleteTeacherRecord without checking canCurrentTeacherDelete itself.
 */
internal class DeleteTeacherRecordAction(
    private val viewModel: AppViewModel,
) : (TeacherRecordRow) -> Unit {
    /**
     * Within these screens it runs only from the dialog's confirm button, after pendingDelete has
     * already been cleared.
     */
    override fun invoke(row: TeacherRecordRow) = viewModel.deleteTeacherRecord(row)
}

/**
 * Passes the shown record's id on, and loadMoreTeacherRecordsIfNeeded decides whether to load more.
 */
internal class LoadMoreTeacherRecordsAction(
    private val viewModel: AppViewModel,
) : (Int) -> Unit {
    override fun invoke(recordId: Int) = viewModel.loadMoreTeacherRecordsIfNeeded(recordId)
}

/**
 * Holds the list and state captured when the screen content composed, and renders one row by
 * index. Here items is the same list as state.records, so the paging check and the lookup agree.
 */
private class TeacherRecordItem(
    private val items: List<TeacherRecordRow>,
    private val language: Language,
    private val state: TeacherRecordsUiState,
    private val canDelete: (TeacherRecordRow) -> Boolean,
    private val onOpenStudentProfile: (String) -> Unit,
    private val onLoadMore: (Int) -> Unit,
    private val pendingDelete: MutableState<TeacherRecordRow?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index comes from a LazyColumn whose count is records.size, so it stays within items.
        // With an empty list nothing renders, and with one record lastIndex is 0, so index 0 meets
        // the threshold of -1 and asks for more.
        val row = items[index]
        // Actions are remembered per row so the card gets the same callback objects across
        // recompositions.
        TeacherRecordCard(
            row,
            language,
            row.id in state.deletingRecordIds,
            canDelete(row),
            remember(row) { TeacherRecordDeleteAction(row, pendingDelete) },
            remember(row, onOpenStudentProfile) { TeacherRecordOpenProfileAction(row, onOpenStudentProfile) }
        )
        // Request the next page once the second-to-last record is shown
        if (index >= state.records.lastIndex - 1) {
            // With 20 records (lastIndex 19), rows 18 and 19 both launch, so onLoadMore can run
            // for each; keyed on row.id, recomposition alone does not relaunch.
            LaunchedEffect(row.id, remember(onLoadMore, row) { TeacherRecordLoadMoreEffect(onLoadMore, row) })
        }
    }
}

/**
 * Looks up the row and passes both index and row to key. The records screen supplies a key that
 * ignores the index and returns row.id.
 */
private class TeacherRecordItemKey(
    private val key: (Int, TeacherRecordRow) -> Any,
    private val items: List<TeacherRecordRow>,
) : (Int) -> Any {
    /**
     * Looks up the row at this index, then delegates key choice to key.
     */
    override fun invoke(index: Int): Any =
        key(index, items[index])
}

private class TeacherRecordContentType(
    private val items: List<TeacherRecordRow>,
) : (Int) -> Any? {
    /**
     * Returns null for every index, so all rows share one content type.
     */
    override fun invoke(index: Int): Any? {
        // The looked-up value is discarded. Its only effect is to throw for an index outside items
        // before null is returned.
        items[index]
        return null
    }
}

/**
 * Built per row with the screen's pendingDelete state. Calling it opens the confirmation dialog in
 * TeacherRecordsScreen, and the actual delete happens only through that dialog's confirm button.
 */
internal class TeacherRecordDeleteAction(
    private val row: TeacherRecordRow,
    private val pendingDelete: MutableState<TeacherRecordRow?>,
) : () -> Unit {
    /**
     * Only records the row as pending; this call deletes nothing itself.
     */
    override fun invoke() {
        // Tapping delete on another row before answering replaces the pending row, so at most one
        // dialog exists at a time.
        pendingDelete.value = row
    }
}

/**
 * Captures the row when created and is remembered on row and callback, so a new row instance gets
 * a new action.
 */
internal class TeacherRecordOpenProfileAction(
    private val row: TeacherRecordRow,
    private val onOpenStudentProfile: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Missing or blank student numbers are ignored; the callback receives the trimmed value.
        row.student?.studentNumber?.trim()?.takeIf { it.isNotEmpty() }?.let(onOpenStudentProfile)
    }
}

/**
 * Passed to a LaunchedEffect keyed on row.id. The effect restarts only when that key changes, not
 * when this object is replaced by a new remember result.
 */
internal class TeacherRecordLoadMoreEffect(
    private val onLoadMore: (Int) -> Unit,
    private val row: TeacherRecordRow,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Reports the triggering row's id to onLoadMore once per effect launch.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // The coroutine scope is not used. onLoadMore runs once, straight away, inside the
        // effect's coroutine, without suspending.
        onLoadMore(row.id)
    }
}

/**
 * Calls the same updateLanguage as UpdateLanguageAction, so both screens share one setting.
 */
internal class UpdateTeacherLanguageAction(
    private val viewModel: AppViewModel,
) : (Language) -> Unit {
    override fun invoke(language: Language) = viewModel.updateLanguage(language)
}

/**
 * Separate from OpenTeacherCreateFromLoading, which calls a different view-model method.
 */
private class OpenTeacherCreate(private val viewModel: AppViewModel) : () -> Unit {
  override fun invoke() = viewModel.openTeacherCreate()
}

/**
 * Each call reaches the view model; no debouncing or guarding happens here.
 */
private class RefreshTeacherMyClassAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refreshTeacherMyClass()
    }
}

/**
 * Holds the students, language and callback captured at composition, and renders one roster card
 * by index.
 */
class TeacherMyClassItemContent(
    private val items: List<TeacherMyClassStudentRow>,
    private val language: Language,
    private val onOpenStudentProfile: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        // Keyed on row and callback, so the click handler is rebuilt only when either changes.
        // Otherwise onClick keeps the same instance across recompositions.
        val openProfile = remember(row, onOpenStudentProfile) {
            TeacherMyClassOpenProfile(row = row, onOpenStudentProfile = onOpenStudentProfile)
        }
        TeacherMyClassStudentCard(
            language = language,
            row = row,
            onClick = openProfile,
        )
    }
}

/**
 * In TeacherMyClassScreen contentType is TeacherMyClassNoContentType, so every index yields null.
 */
class TeacherMyClassItemContentType(
    private val contentType: (TeacherMyClassStudentRow) -> Any?,
    private val items: List<TeacherMyClassStudentRow>,
) : (Int) -> Any? {
    /**
     * Maps an index to its student row's content type through items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/**
 * TeacherMyClassScreen passes a key that returns the row's id, and LazyColumn requires those ids
 * to be unique.
 */
class TeacherMyClassItemKey(
    private val key: (TeacherMyClassStudentRow) -> Any,
    private val items: List<TeacherMyClassStudentRow>,
) : (Int) -> Any {
    /**
     * Maps an index to its student row's key; indices outside items throw.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

/**
 * Gives every student row the same null content type.
 */
object TeacherMyClassNoContentType : (TeacherMyClassStudentRow) -> Nothing? {
    override fun invoke(item: TeacherMyClassStudentRow): Nothing? = null
}

/**
 * row.student is read without a null check, so the student is non-null here, while its
 * studentNumber may be null.
 */
internal class TeacherMyClassOpenProfile(
    private val row: TeacherMyClassStudentRow,
    private val onOpenStudentProfile: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Trims first; a null or blank student number skips the callback.
        row.student.studentNumber?.trim()?.takeIf { it.isNotBlank() }?.let(onOpenStudentProfile)
    }
}

/**
 * No state of its own; every call goes to the captured view model.
 */
private class CloseTeacherStudentProfileAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.closeTeacherStudentProfile()
    }
}

/**
 * Each call reaches the view model; no guard against overlapping refreshes here.
 */
private class RefreshTeacherStudentProfileAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refreshTeacherStudentProfile()
    }
}

/**
 * Passes the term string through unchanged; empty input is not rejected here.
 */
private class SelectTeacherStudentProfileTermAction(private val viewModel: AppViewModel) : (String) -> Unit {
    /**
     * value is a picker key: "current", "all", or a term id written as a string.
     */
    override fun invoke(value: String) {
        viewModel.selectTeacherStudentProfileTerm(value)
    }
}

/**
 * The profile screen pairs this with TeacherStudentProfileScreenNullKey, so every record gets a
 * null content type.
 */
class TeacherStudentProfileScreenContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must be within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/**
 * The profile screen supplies a key that casts each item to ConductRecord and returns idOrEmpty.
 */
class TeacherStudentProfileScreenItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * index must be within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

/**
 * Maps every item, including null, to null. It never throws.
 */
object TeacherStudentProfileScreenNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
