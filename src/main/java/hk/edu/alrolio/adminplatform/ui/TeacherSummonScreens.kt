/*
 * Two Compose screens for teacher summons: a list of sent summon batches and a form that builds a
 * new one. Both read viewModel.teacherSummonUiState and send every change back through view model
 * calls, often wrapped in small callable classes held by remember(viewModel) so recompositions
 * reuse one instance per view model. The list keeps two pieces of local state, which batch is
 * expanded and which student's photo is previewed; the form keeps only the previewed student, and
 * everything else lives in the view model. The form's candidate list switches between search
 * results and a group's students depending on whether a group is selected.
 */
package hk.edu.alrolio.adminplatform.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import hk.edu.alrolio.adminplatform.AppViewModel
import hk.edu.alrolio.adminplatform.Language
import hk.edu.alrolio.adminplatform.data.model.TeacherStudentOption
import hk.edu.alrolio.adminplatform.data.model.TeacherSummonBatch
import hk.edu.alrolio.adminplatform.data.model.TeacherSummonStudent
import hk.edu.alrolio.adminplatform.displayTitle
import hk.edu.alrolio.adminplatform.primaryName
import hk.edu.alrolio.adminplatform.stableKey
import hk.edu.alrolio.adminplatform.ui.theme.SuccessGreen

/** The summons the teacher has sent, newest first as the server gives them. */
@Composable
internal fun TeacherSummonsScreen(viewModel: AppViewModel) {
    BackToTeacherRecordsHandler(viewModel)
    val language = viewModel.language
    val state = viewModel.teacherSummonUiState
    val batches = state.batches
    // Holds the batchId of the single expanded batch, or null when all are collapsed; plain
    // remember keeps it across recompositions but not after this screen leaves the composition.
    val expandedId = remember { mutableStateOf<String?>(null) }
    // A non-null value opens the photo dialog at the end of this function, and its dismiss
    // callback sets it back to null.
    val previewStudent = remember { mutableStateOf<TeacherSummonStudent?>(null) }
    TeacherScaffold(
        viewModel = viewModel,
        title = tr(language, "Summons", "通傳"),
        onLanguageChange = remember(viewModel) { UpdateSummonListLanguage(viewModel) },
        onLogout = viewModel::logout,
        onBack = remember(viewModel) { BackToTeacherRecords(viewModel) },
        actions = {
            IconButton(onClick = { viewModel.loadTeacherSummons(showLoading = false) }) {
                IconToolTip(tr(language, "Refresh", "重新整理"), Icons.Default.Refresh, tr(language, "Refresh", "重新整理"))
            }
        },
        floatingActionButton = {
            FloatingActionButton(onClick = remember(viewModel) { OpenTeacherSummonCreate(viewModel) }, containerColor = AppAccent) {
                IconToolTip(tr(language, "New summon", "新增通傳"), Icons.Default.Add, tr(language, "New summon", "新增通傳"))
            }
        },
    ) { padding ->
        val summonItem = TeacherSummonItemContent(batches, language, expandedId, previewStudent)
        LazyColumn(
            Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Loading, success, error and empty messages share one leading item, so they scroll
            // away with the list instead of staying fixed above it.
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
                    state.successMessage?.let { Text(it, color = SuccessGreen) }
                    state.errorMessage?.let { ErrorText(it) }
                    // The empty text waits until loading ends, so the first load shows only the
                    // progress bar rather than a brief "No summons yet".
                    if (batches.isEmpty() && !state.isLoading) Text(tr(language, "No summons yet.", "暫無通傳。"), color = AppTextSecondary)
                }
            }
            // Item keys are batchId values, and Compose's LazyColumn requires keys to be unique,
            // so two batches with the same batchId cannot appear in one list; DefaultSummonItemKey
            // gives every row the same null content type.
            items(
                count = batches.size,
                key = TeacherSummonItemKey({ (it as TeacherSummonBatch).batchId }, batches),
                contentType = TeacherSummonContentType(DefaultSummonItemKey, batches),
            ) { with(summonItem) { Content(it) } }
        }
    }
    // Sits outside the scaffold and receives the summon student converted to a
    // TeacherStudentOption, or null when nothing is being previewed.
    StudentPhotoPreviewDialog(language, previewStudent.value?.asStudentOption(), remember(previewStudent) { { previewStudent.value = null } })
}

/**
 * Copies each field across, with id becoming value, and sets label to null because
 * TeacherSummonStudent supplies no label here.
 */
private fun TeacherSummonStudent.asStudentOption(): TeacherStudentOption =
    TeacherStudentOption(value = id, studentNumber = studentNumber, classcode = classcode, no = no, ename = ename, cname = cname, label = null, photoUrl = photoUrl)

/** One summon: when, where and its state; expanded, also the message and the students. */
@Composable
internal fun SummonBatchCard(
    language: Language,
    batch: TeacherSummonBatch,
    expanded: Boolean,
    onExpandedChange: () -> Unit,
    onOpenStudent: (TeacherSummonStudent) -> Unit,
) {
    // A tap anywhere on the card toggles it, except on student rows: their own clickable takes the
    // tap, so tapping a student opens the preview without collapsing the card.
    CardPanel(Modifier.clickable(onClick = onExpandedChange)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${batch.date} · ${batch.timeslotLabel}", Modifier.weight(1f), color = AppTextPrimary, fontWeight = FontWeight.SemiBold)
            // Falls back to the raw status when statusDisplay is blank, so the status column never
            // shows empty.
            Text(batch.statusDisplay.ifBlank { batch.status }, color = AppAccent)
        }
        // Blank parts are dropped before joining, so with an empty meeting time, a blank
        // venueDisplay, venue "Hall" and 3 students the line reads "Hall · 3 students" with no
        // doubled separators.
        Text(
            listOf(batch.meetingTime, batch.venueDisplay.ifBlank { batch.venue }, tr(language, "${batch.studentCount} students", "${batch.studentCount} 位學生"))
                .filter { it.isNotBlank() }.joinToString(" · "),
            color = AppTextSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
        if (expanded) {
            Text(batch.message, color = AppTextPrimary)
            batch.students.forEach { student ->
                val name = if (language == Language.EN) student.ename ?: student.cname else student.cname ?: student.ename
                Text(
                    listOfNotNull(student.classcode, student.no, name).joinToString(" / "),
                    Modifier.fillMaxWidth().clickable { onOpenStudent(student) }.padding(vertical = 6.dp),
                    color = AppAccent,
                )
            }
        }
    }
}

/** The form for a new summon: students, school day, timeslot, meeting time, venue and message. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun TeacherSummonCreateScreen(viewModel: AppViewModel) {
    val language = viewModel.language
    val state = viewModel.teacherSummonUiState
    val options = state.options
    val previewStudent = remember { mutableStateOf<TeacherStudentOption?>(null) }
    // Group mode starts as soon as either a teaching group name or a custom group id is selected;
    // in that mode the candidates come from groupStudents and search results are not shown.
    val groupMode = state.selectedGroupName.isNotBlank() || state.selectedCustomGroupId != null
    val candidates = if (groupMode) state.groupStudents else state.searchResults
    TeacherScaffold(
        viewModel = viewModel,
        title = tr(language, "New summon", "新增通傳"),
        onLanguageChange = viewModel::updateLanguage,
        onLogout = viewModel::logout,
        onBack = remember(viewModel) { BackToTeacherSummons(viewModel) },
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            state.errorMessage?.let { ErrorText(it) }

            CardPanel {
                Text(tr(language, "Students", "學生"), color = AppTextPrimary, fontWeight = FontWeight.SemiBold)
                SearchField(
                    language, state.searchQuery, remember(viewModel) { UpdateTeacherSummonSearchQuery(viewModel) },
                    tr(language, "Search name, class or number", "搜尋姓名、班別或學號"), viewModel::searchTeacherSummonStudents,
                )
                // Each option pairs a key with its label, and the selected teaching group is
                // matched against state.selectedGroupName.
                TeacherChoiceRow(
                    options = state.teachingGroups.map { it.stableKey() to it.displayTitle() },
                    selected = state.selectedGroupName,
                    onSelect = viewModel::loadTeacherSummonGroupStudents,
                )
                // Custom group ids go through strings because the choice row works with string
                // keys: id 12 becomes "12" and is parsed back to 12 on select, and a value that is
                // not an integer is ignored; with no selection the selected key is an empty
                // string.
                TeacherChoiceRow(
                    options = options?.customStudentGroups.orEmpty().map { it.id.toString() to it.name },
                    selected = state.selectedCustomGroupId?.toString().orEmpty(),
                    onSelect = { id -> id.toIntOrNull()?.let(viewModel::loadTeacherSummonCustomGroupStudents) },
                )
                // One progress bar covers both lookups, and only one error appears at a time, with
                // the search error taking priority over the group error.
                if (state.isStudentSearchLoading || state.isGroupStudentsLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
                (state.studentSearchError ?: state.groupStudentsError)?.let { ErrorText(it) }
                // The action buttons and the candidate list appear only when there are candidates
                // to show.
                if (candidates.isNotEmpty()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Add all is offered only in group mode, where the candidates are a whole
                        // group.
                        if (groupMode) {
                            OutlinedButton(onClick = viewModel::addAllTeacherSummonGroupStudents) { Text(tr(language, "Add all", "全部加入")) }
                        }
                        OutlinedButton(onClick = viewModel::clearTeacherSummonStudentLookup) { Text(tr(language, "Clear", "清除")) }
                    }
                    // Selected students are reduced to a set of their values, so each row checks
                    // membership in constant time; the set is rebuilt on every recomposition from
                    // state.selectedStudents.
                    val pickerItem = StudentPickerItem(
                        candidates,
                        state.selectedStudents.map { it.value }.toSet(),
                        language,
                        viewModel::addTeacherSummonStudent,
                        remember(previewStudent) { PreviewStudentSetter(previewStudent) },
                    )
                    // This LazyColumn sits inside a vertically scrolling Column, and Compose needs
                    // a bounded maximum height for it there; without heightIn the nested list gets
                    // infinite height and layout fails.
                    LazyColumn(Modifier.heightIn(max = 320.dp)) {
                        // Rows have no keys, so they are matched by position when the candidate
                        // list changes.
                        items(count = candidates.size) { pickerItem(this, it) }
                    }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each selected student becomes a chip, and tapping the chip removes that
                    // student through the view model.
                    state.selectedStudents.forEach { student ->
                        InputChip(
                            selected = true,
                            onClick = { viewModel.removeTeacherSummonStudent(student) },
                            label = { Text("${student.primaryName(language)} ${student.classcode.orEmpty()}") },
                            trailingIcon = { IconToolTip(tr(language, "Remove", "移除"), Icons.Default.Close, tr(language, "Remove", "移除")) },
                        )
                    }
                }
                Text(tr(language, "${state.selectedStudents.size} selected", "已選 ${state.selectedStudents.size} 位"), color = AppTextSecondary)
            }

            CardPanel {
                Text(tr(language, "Date", "日期"), color = AppTextPrimary, fontWeight = FontWeight.SemiBold)
                // Each day's label joins its date, its cycle day and a half-day marker, dropping
                // blanks, so a half day whose cycle day is "D3" shows "<date> · D3 · half day"
                // while a full day with a blank cycle day shows just the date.
                TeacherChoiceRow(
                    options = options?.schoolDays.orEmpty().map { day ->
                        day.date to listOf(day.date, day.cycleDay, if (day.isHalfDay) tr(language, "half day", "半天") else "").filter { it.isNotBlank() }.joinToString(" · ")
                    },
                    selected = state.selectedDate,
                    onSelect = remember(viewModel) { UpdateTeacherSummonDate(viewModel) },
                )
                Text(tr(language, "Timeslot", "時段"), color = AppTextPrimary, fontWeight = FontWeight.SemiBold)
                TeacherChoiceRow(
                    options = options?.timeslots.orEmpty().map { it.code to it.label },
                    selected = state.selectedTimeslot,
                    onSelect = viewModel::updateTeacherSummonTimeslot,
                )
                Text(tr(language, "Meeting time", "集合時間"), color = AppTextPrimary, fontWeight = FontWeight.SemiBold)
                TeacherChoiceRow(
                    options = options?.meetingTimes.orEmpty().map { it.value to it.label },
                    selected = state.selectedMeetingTime,
                    onSelect = viewModel::updateTeacherSummonMeetingTime,
                )
                // The free-text field appears only when the selected meeting time equals "Other"
                // exactly, and the comparison is case-sensitive.
                if (state.selectedMeetingTime == "Other") {
                    OutlinedTextField(
                        value = state.otherMeetingTime,
                        onValueChange = remember(viewModel) { UpdateTeacherSummonOtherMeetingTime(viewModel) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text(tr(language, "Other meeting time", "其他集合時間")) },
                    )
                }
                Text(tr(language, "Venue", "地點"), color = AppTextPrimary, fontWeight = FontWeight.SemiBold)
                TeacherChoiceRow(
                    options = options?.venues.orEmpty().map { it.value to it.label },
                    selected = state.selectedVenue,
                    onSelect = viewModel::updateTeacherSummonVenue,
                )
                // Likewise, the venue text field appears only for the exact value "other" in lower
                // case.
                if (state.selectedVenue == "other") {
                    OutlinedTextField(
                        value = state.otherVenue,
                        onValueChange = remember(viewModel) { UpdateTeacherSummonOtherVenue(viewModel) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text(tr(language, "Other venue", "其他地點")) },
                    )
                }
            }

            CardPanel {
                // Remembered once so the template rows and the text field share one updater
                // instance.
                val updateMessage = remember(viewModel) { UpdateTeacherSummonMessage(viewModel) }
                Text(tr(language, "Message to parents", "給家長的訊息"), color = AppTextPrimary, fontWeight = FontWeight.SemiBold)
                // Tapping a template sends its text through the same updater that typing uses, as
                // the whole new message value.
                options?.messageTemplates.orEmpty().forEach { template ->
                    Text(template, Modifier.fillMaxWidth().clickable { updateMessage(template) }.padding(vertical = 4.dp), color = AppAccent)
                }
                OutlinedTextField(
                    value = state.message,
                    onValueChange = updateMessage,
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 3,
                    label = { Text(tr(language, "Message", "訊息")) },
                )
            }

            // The button is disabled while a submit is running, so it cannot send the same summon
            // twice, and a spinner takes the place of its label until the submit ends.
            Button(onClick = viewModel::submitTeacherSummon, enabled = !state.isSubmitting, modifier = Modifier.fillMaxWidth()) {
                if (state.isSubmitting) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                } else {
                    Text(tr(language, "Send summon", "發出通傳"))
                }
            }
        }
    }
    // Receives the TeacherStudentOption directly, because picker rows already hold that type;
    // dismissing sets the state back to null.
    StudentPhotoPreviewDialog(language, previewStudent.value, remember(previewStudent) { { previewStudent.value = null } })
}

/**
 * Forwards the back action to the view model; holds no state itself.
 */
private class BackToTeacherSummons(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.backToTeacherSummons()
}

/**
 * Returns null for every item, so no summon row gets its own key.
 */
private object DefaultSummonItemKey : (@ParameterName("item") Any?) -> Any? {
    /**
     * Used as the content type source for the summon list, so every batch row gets the same null
     * content type and rows can reuse one another's compositions.
     */
    override fun invoke(item: Any?): Any? = null
}

/**
 * Forwards the create action to the view model; holds no state itself.
 */
private class OpenTeacherSummonCreate(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.openTeacherSummonCreate()
}

/**
 * Returns contentType(items[index]); an out-of-range index throws IndexOutOfBoundsException.
 */
private class TeacherSummonContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * items is the same batches list whose size the LazyColumn gets as count, which keeps every
     * index the list asks for within range.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/**
 * Holds the list and the two state holders created in TeacherSummonsScreen; writing to either
 * holder recomposes that screen, which is how expanding a card or opening a preview reaches the
 * UI.
 */
private class TeacherSummonItemContent(
    private val items: List<Any?>,
    private val language: Language,
    private val expandedIdState: MutableState<String?>,
    private val previewStudentState: MutableState<TeacherSummonStudent?>
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Every item must be a TeacherSummonBatch, or this cast throws ClassCastException.
        val batch = items[index] as TeacherSummonBatch
        // Compares with the single stored batchId, so at most one card renders expanded.
        val expanded = expandedIdState.value == batch.batchId
        // Keyed on batch so the toggle captures the current batchId.
        val onExpandedChange = remember(batch) {
            {
                // Tapping the open batch collapses it and tapping another replaces it, so at most
                // one batch is expanded.
                expandedIdState.value = if (expandedIdState.value == batch.batchId) null else batch.batchId
            }
        }
        // The state holder is itself remembered by the screen, so this lambda is created once and
        // kept across recompositions.
        val onOpenStudent = remember(previewStudentState) {
            { student: TeacherSummonStudent -> previewStudentState.value = student }
        }
        SummonBatchCard(
            language = language,
            batch = batch,
            expanded = expanded,
            onExpandedChange = onExpandedChange,
            onOpenStudent = onOpenStudent
        )
    }
}

/**
 * Returns key(items[index]); an index outside items throws IndexOutOfBoundsException.
 */
private class TeacherSummonItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * The key function passed in casts each item to TeacherSummonBatch, so an item of any other
     * type throws here.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

private class ToggleBatchExpanded(
    private val batch: TeacherSummonBatch,
    private val expandedId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Only one batch is expanded: tapping it again collapses, another batch replaces it.
        expandedId.value = if (expandedId.value == batch.batchId) null else batch.batchId
    }
}

/**
 * Forwards the chosen language to the view model from the summon list.
 */
private class UpdateSummonListLanguage(
    private val viewModel: AppViewModel,
) : (Language) -> Unit {
    override fun invoke(lang: Language) = viewModel.updateLanguage(lang)
}

/**
 * Forwards each date text change to the view model; holds no state.
 */
private class UpdateTeacherSummonDate(
    private val viewModel: AppViewModel,
) : (String) -> Unit {
    override fun invoke(date: String) = viewModel.updateTeacherSummonDate(date)
}

/**
 * Forwards each message text change to the view model; holds no state.
 */
private class UpdateTeacherSummonMessage(
    private val viewModel: AppViewModel,
) : (String) -> Unit {
    override fun invoke(message: String) = viewModel.updateTeacherSummonMessage(message)
}

/**
 * Forwards each other-meeting-time text change to the view model; holds no state.
 */
private class UpdateTeacherSummonOtherMeetingTime(
    private val viewModel: AppViewModel,
) : (String) -> Unit {
    override fun invoke(meetingTime: String) = viewModel.updateTeacherSummonOtherMeetingTime(meetingTime)
}

/**
 * Forwards each other-venue text change to the view model; holds no state.
 */
private class UpdateTeacherSummonOtherVenue(
    private val viewModel: AppViewModel,
) : (String) -> Unit {
    override fun invoke(venue: String) = viewModel.updateTeacherSummonOtherVenue(venue)
}

/**
 * Forwards each search text change to the view model; holds no state.
 */
private class UpdateTeacherSummonSearchQuery(
    private val viewModel: AppViewModel,
) : (String) -> Unit {
    override fun invoke(query: String) = viewModel.updateTeacherSummonSearchQuery(query)
}

/**
 * Renders one picker row; index must be within items or the lookup throws.
 */
private class StudentPickerItem(
    private val items: List<TeacherStudentOption>,
    private val selectedIds: Set<Int>,
    private val language: Language,
    private val onAdd: (TeacherStudentOption) -> Unit,
    private val onPhotoPreview: (TeacherStudentOption) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val option = items[index]
        // Selection is judged by the option's value, matching the set built from the selected
        // students.
        val selected = option.value in selectedIds
        // Keyed on selected so an already added option stops calling onAdd.
        val onClick = remember(selected, onAdd, option) { { if (!selected) onAdd(option) } }
        // Taps do nothing when the photo URL does not resolve.
        val onPhotoClick = remember(option, onPhotoPreview) {
            { if (resolveTeacherPhotoUrl(option.photoUrl) != null) onPhotoPreview(option) }
        }
        // Rows stay enabled even when they are already selected; for those rows the click handler
        // above does nothing.
        StudentOptionRow(
            language = language,
            student = option,
            selected = selected,
            enabled = true,
            onClick = onClick,
            onPreview = onPhotoClick,
        )
    }
}

private class PreviewStudentSetter(
    private val previewStudent: MutableState<TeacherStudentOption?>,
) : (TeacherStudentOption) -> Unit {
    /**
     * Overwrites any earlier preview, so only one student is held at a time.
     */
    override fun invoke(student: TeacherStudentOption) {
        previewStudent.value = student
    }
}
