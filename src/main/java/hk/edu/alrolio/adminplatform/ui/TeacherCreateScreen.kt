/*
 * Builds the form where a teacher records one conduct item for several students at once, along
 * with the student picker sheet and photo preview it uses. Students are added through a search or
 * a teaching group. Either path opens TeacherStudentPickerSheet over the view model's result list,
 * and each tap adds a student, shown as a removable chip. The conduct item is chosen from quick
 * rows or by type, category and radio rows. When the item allows several consequence levels, a
 * slider maps list positions to points and then to a token. All form data lives in
 * teacherCreateUiState; only the sheet, date dialog and preview flags are local, and every action
 * goes through a wrapper remembered per view model.
 */
package hk.edu.alrolio.adminplatform.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.InputChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import hk.edu.alrolio.adminplatform.AppConfig
import hk.edu.alrolio.adminplatform.AppViewModel
import hk.edu.alrolio.adminplatform.BuildConfig
import hk.edu.alrolio.adminplatform.Language
import hk.edu.alrolio.adminplatform.WarningConsequenceToken
import hk.edu.alrolio.adminplatform.data.model.TeacherMisconductMapRow
import hk.edu.alrolio.adminplatform.data.model.TeacherStudentOption
import hk.edu.alrolio.adminplatform.displayTitle
import hk.edu.alrolio.adminplatform.primaryName
import hk.edu.alrolio.adminplatform.ui.theme.SuccessGreen
import java.time.Instant
import java.time.ZoneId
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * An absolute URL for a student photo: a relative photo_url is placed on the school API's origin
 * (the one AppConfig points at); a blank one gives null.
 */
internal fun resolveTeacherPhotoUrl(photoUrl: String?): String? {
    // Trims the value and treats null as empty; for example " /photos/a.jpg " becomes photos/a.jpg
    // after the leading slash is stripped, and that text is appended directly to the server URL.
    val url = photoUrl?.trim().orEmpty()
    // Blank input yields null, which leaves AsyncImage with no model and makes
    // PreviewStudentAction ignore the tap.
    if (url.isEmpty()) return null
    // A URL that already starts with an http or https scheme is returned as given, apart from the
    // trimming.
    if (url.startsWith("http://") || url.startsWith("https://")) return url
    return AppConfig.serverUrl(BuildConfig.SAFETY_CENTER_BASE_URL) + url.trimStart('/')
}

/** The photo of [student] with the name under it, while [student] is not null. */
@Composable
internal fun StudentPhotoPreviewDialog(language: Language, student: TeacherStudentOption?, onDismiss: () -> Unit) {
    // Composes nothing when student is null, so setting the preview state back to null is what
    // closes the dialog.
    if (student == null) return
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(student.primaryName(language)) },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The model is null when the photo URL is blank; the image box is fixed at 220 dp
                // square.
                AsyncImage(
                    model = resolveTeacherPhotoUrl(student.photoUrl),
                    contentDescription = student.primaryName(language),
                    modifier = Modifier.size(220.dp),
                )
                // Blank when the student has neither a class code nor a number.
                Text(student.classAndNoTextOrBlank(), color = AppTextSecondary)
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(tr(language, "Close", "關閉")) } },
    )
}

/**
 * Joins the non-null parts with a slash: class 3A and number 12 give 3A / 12, a missing part
 * leaves the other alone, and both missing give an empty string.
 */
private fun TeacherStudentOption.classAndNoTextOrBlank(): String = listOfNotNull(classcode, no).joinToString(" / ")

/**
 * The students to pick from ([items]): a tap adds one through [onAddStudent]; those in
 * [selectedIds] show a tick; the photo button opens [previewStudent].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TeacherStudentPickerSheet(
    language: Language,
    title: String,
    items: List<TeacherStudentOption>,
    selectedIds: Set<Int>,
    isLoading: Boolean,
    errorMessage: String?,
    onAddStudent: (TeacherStudentOption) -> Unit,
    previewStudent: MutableState<TeacherStudentOption?>,
    onDismiss: () -> Unit,
    actions: @Composable () -> Unit = {},
) {
    // Swiping the sheet away or tapping outside calls the same onDismiss as the Done button.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, color = AppTextPrimary)
                TextButton(onClick = onDismiss) { Text(tr(language, "Done", "完成")) }
            }
            // Caller-supplied controls sit above the list; the create screen puts Add all here in
            // group mode.
            actions()
            if (isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            errorMessage?.let { ErrorText(it) }
            // The empty message waits until loading ends, so it does not flash while a search is
            // running.
            if (items.isEmpty() && !isLoading) Text(tr(language, "No students found.", "找不到學生。"), color = AppTextSecondary)
            // Keyed on every input, so a new item renderer is made when the list, the selection or
            // a callback changes, and ticks follow the current selectedIds.
            val studentItem = remember(items, language, selectedIds, onAddStudent, previewStudent) {
                TeacherStudentPickerSheetItem(items, language, selectedIds, onAddStudent, previewStudent)
            }
            // Caps the list at 420 dp; longer lists scroll inside the sheet.
            LazyColumn(Modifier.heightIn(max = 420.dp)) {
                // Keys come from each student's value, the same id collected into selectedIds, so
                // rows keep their state when results change; all rows share the null content type.
                items(
                    count = items.size,
                    key = TeacherStudentPickerSheetItemKey({ (it as TeacherStudentOption).value }, items),
                    contentType = TeacherStudentPickerSheetContentType(TeacherStudentPickerSheetNullKey, items),
                ) { studentItem.invoke(this, it, currentComposer, 0) }
            }
        }
    }
}

/** The form that records one conduct item for many students at once. */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
internal fun TeacherCreateScreen(viewModel: AppViewModel) {
    val language = viewModel.language
    val state = viewModel.teacherCreateUiState
    // Shared by the picker sheet and the preview dialog below: a sheet row sets it, the dialog
    // reads it, and the dialog's dismiss clears it.
    val previewStudent = remember { mutableStateOf<TeacherStudentOption?>(null) }
    // Local flags rather than view model state, so the picker and date dialog start closed
    // whenever this screen enters composition again.
    var showPicker by remember { mutableStateOf(false) }
    var showDatePicker by remember { mutableStateOf(false) }
    // Taking ::invoke inside remember gives a plain function value made once per view model, so
    // the sheet gets the same callback on every recomposition.
    val onAddStudent = remember(viewModel) { AddTeacherSelectedStudentRef(viewModel)::invoke }
    val onRemoveStudent = remember(viewModel) { RemoveTeacherSelectedStudentRef(viewModel)::invoke }
    val search = remember(viewModel) { SearchTeacherStudentsAction(viewModel) }
    val loadGroup = remember(viewModel) { LoadTeacherGroupStudentsAction(viewModel) }
    val labelFromKey = remember(viewModel) { LocalizedLabelFromKeyAction(viewModel) }
    val misconductName = remember(viewModel) { LocalizedMisconductNameAction(viewModel) }
    val selectMisconduct = remember(viewModel) { SelectTeacherMisconduct(viewModel) }
    val tokenForPoints = remember(viewModel) { ConsequenceTokenForPointsAction(viewModel) }
    val pointsFromToken = remember(viewModel) { ConsequencePointsFromTokenAction(viewModel) }
    val updateToken = remember(viewModel) { UpdateTeacherConsequenceToken(viewModel) }
    // Read on every composition; a null result hides the consequence card and leaves the remarks
    // label optional.
    val selectedMisconduct = viewModel.teacherCreateSelectedMisconduct()
    TeacherScaffold(
        viewModel = viewModel,
        title = tr(language, "New conduct record", "新增操行紀錄"),
        onLanguageChange = viewModel::updateLanguage,
        onLogout = viewModel::logout,
        onBack = remember(viewModel) { BackToTeacherRecordsAction(viewModel) },
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            state.errorMessage?.let { ErrorText(it) }
            state.successMessage?.let { Text(it, color = SuccessGreen) }

            CardPanel {
                Text(tr(language, "Students", "學生"), color = AppTextPrimary, fontWeight = FontWeight.SemiBold)
                // The trailing lambda runs a search that takes no text, so it uses the query
                // already pushed into the view model by the field's change callback, then opens
                // the sheet.
                SearchField(
                    language, state.searchQuery, remember(viewModel) { UpdateTeacherCreateSearchQueryAction(viewModel) },
                    tr(language, "Search name, class or number", "搜尋姓名、班別或學號"),
                ) {
                    search()
                    showPicker = true
                }
                // Each option pairs the group's subjectName, used as the key, with its display
                // title; choosing one loads that group's students and opens the sheet.
                if (state.teachingGroups.isNotEmpty()) {
                    Text(tr(language, "Teaching groups", "任教組別"), color = AppTextSecondary, style = MaterialTheme.typography.bodySmall)
                    TeacherChoiceRow(
                        options = state.teachingGroups.map { it.subjectName to it.displayTitle() },
                        selected = state.selectedGroupName,
                        onSelect = {
                            loadGroup(it)
                            showPicker = true
                        },
                    )
                }
                // Tapping a chip removes its student; the close icon is drawn inside the chip and
                // has no handler of its own.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    state.selectedStudents.forEach { student ->
                        InputChip(
                            selected = true,
                            onClick = { onRemoveStudent(student) },
                            label = { Text("${student.primaryName(language)} ${student.classAndNoTextOrBlank()}") },
                            trailingIcon = { IconToolTip(tr(language, "Remove", "移除"), Icons.Default.Close, tr(language, "Remove", "移除")) },
                        )
                    }
                }
                Text(tr(language, "${state.selectedStudents.size} selected", "已選 ${state.selectedStudents.size} 位"), color = AppTextSecondary)
            }

            CardPanel {
                Text(tr(language, "Conduct item", "操行項目"), color = AppTextPrimary, fontWeight = FontWeight.SemiBold)
                // Quick rows are offered by id turned into a string, so row 17 becomes option 17;
                // a pick is mapped back by comparing strings and does nothing if no row matches.
                val quickRows = viewModel.teacherCreateQuickSelectionRows()
                if (quickRows.isNotEmpty()) {
                    Text(tr(language, "Quick select", "快速選擇"), color = AppTextSecondary, style = MaterialTheme.typography.bodySmall)
                    // With no misconduct selected the selected value is an empty string, which
                    // matches no option.
                    TeacherChoiceRow(
                        options = quickRows.map { it.id.toString() to misconductName(it) },
                        selected = state.selectedMisconductId?.toString().orEmpty(),
                        onSelect = { id -> quickRows.firstOrNull { it.id.toString() == id }?.let(selectMisconduct) },
                    )
                }
                // Type and category keys serve as the option keys, and the view model supplies the
                // label for each.
                TeacherChoiceRow(
                    options = viewModel.teacherCreateTypeKeys().map { it to labelFromKey(it) },
                    selected = state.selectedTypeKey,
                    onSelect = remember(viewModel) { UpdateTeacherSelectedTypeKeyRef(viewModel)::invoke },
                )
                TeacherChoiceRow(
                    options = viewModel.teacherCreateCategoryKeys().map { it to labelFromKey(it) },
                    selected = state.selectedCategoryKey,
                    onSelect = remember(viewModel) { UpdateTeacherSelectedCategoryKey(viewModel) },
                )
                // Which rows appear depends on the chosen type and category; a tap anywhere on a
                // row, or on its radio button, selects the same misconduct.
                viewModel.teacherCreateRowsForSelection().forEach { row ->
                    Row(
                        Modifier.fillMaxWidth().clickable { selectMisconduct(row) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A radio is checked only when its id equals selectedMisconductId, so a
                        // null selection checks none.
                        RadioButton(selected = row.id == state.selectedMisconductId, onClick = { selectMisconduct(row) })
                        Text(misconductName(row), color = AppTextPrimary)
                    }
                }
            }

            // The consequence card appears only once a misconduct is selected.
            if (selectedMisconduct != null) {
                CardPanel {
                    // The allowed point values for this misconduct; the slider works on positions
                    // in this list, not on the points themselves.
                    val points = viewModel.teacherCreateAvailableConsequencePoints()
                    // Turns the stored token back into points so the slider can find its position.
                    val current = pointsFromToken(state.consequenceToken)
                    // The warning token is shown as a translated word; any other token is shown as
                    // its raw text.
                    Text(
                        tr(language, "Consequence: ", "後果：") + if (state.consequenceToken == WarningConsequenceToken) tr(language, "Warning", "警告") else state.consequenceToken,
                        color = AppTextPrimary,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The slider shows only when there is more than one value to choose and
                    // recordAsCount is not true; null counts as not true.
                    if (points.size > 1 && selectedMisconduct.recordAsCount != true) {
                        // Worked example: points [0, 2, 5] give the range 0..2 and steps 1, so
                        // there are three stops. A current value missing from the list gives index
                        // -1, which is raised to the first stop. Dragging to 1.4 rounds to 1,
                        // picks 2 points and stores the token for 2.
                        Slider(
                            value = points.indexOf(current).coerceAtLeast(0).toFloat(),
                            onValueChange = { index -> points.getOrNull(Math.round(index))?.let { updateToken(tokenForPoints(it)) } },
                            valueRange = 0f..(points.size - 1).toFloat(),
                            steps = (points.size - 2).coerceAtLeast(0),
                        )
                    }
                }
            }

            CardPanel {
                // Converts the stored epoch millis to a calendar date in the device's default time
                // zone, for display only.
                val zone = ZoneId.systemDefault()
                val date = Instant.ofEpochMilli(state.incidentDateMillis).atZone(zone).toLocalDate()
                OutlinedButton(onClick = { showDatePicker = true }) {
                    // LocalDate prints in ISO year-month-day form.
                    Text(tr(language, "Incident date: $date", "事件日期：$date"))
                }
                // Only a selected misconduct whose remarksRequired is true changes the label; null
                // or false keeps it optional.
                val remarksRequired = selectedMisconduct?.remarksRequired == true
                // minLines 2 gives the field room for two lines before it grows.
                OutlinedTextField(
                    value = state.remarks,
                    onValueChange = remember(viewModel) { UpdateTeacherRemarks(viewModel) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(if (remarksRequired) tr(language, "Remarks (required)", "備註（必填）") else tr(language, "Remarks", "備註")) },
                    minLines = 2,
                )
            }

            // Whether the button is enabled is decided entirely by teacherCreateCanSubmit.
            Button(
                onClick = remember(viewModel) { SubmitTeacherCreate(viewModel) },
                enabled = viewModel.teacherCreateCanSubmit(),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // While submitting, the label is replaced by an 18 dp spinner.
                if (state.isSubmitting) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                } else {
                    Text(tr(language, "Submit", "提交"))
                }
            }
        }
    }
    // The sheet is composed outside the scaffold, over the form, while showPicker is true.
    if (showPicker) {
        // A non-blank selectedGroupName means the sheet shows group students; otherwise it shows
        // search results, each with its matching loading flag and error.
        val groupMode = state.selectedGroupName.isNotBlank()
        TeacherStudentPickerSheet(
            language = language,
            title = if (groupMode) state.teachingGroups.firstOrNull { it.subjectName == state.selectedGroupName }?.displayTitle() ?: state.selectedGroupName else tr(language, "Search results", "搜尋結果"),
            items = if (groupMode) state.groupStudents else state.searchResults,
            selectedIds = state.selectedStudents.map { it.value }.toSet(),
            isLoading = if (groupMode) state.isGroupStudentsLoading else state.isStudentSearchLoading,
            errorMessage = if (groupMode) state.groupStudentsError else state.studentSearchError,
            onAddStudent = onAddStudent,
            previewStudent = previewStudent,
            onDismiss = {
                showPicker = false
                if (groupMode) ClearTeacherGroupSelectionRef(viewModel).invoke() else ClearTeacherStudentSearchAction(viewModel).invoke()
            },
            actions = {
                if (groupMode && state.groupStudents.isNotEmpty()) {
                    // Add all appears only in group mode with at least one student loaded.
                    OutlinedButton(onClick = remember(viewModel) { AddAllTeacherGroupStudentsRef(viewModel)::invoke }) {
                        Text(tr(language, "Add all", "全部加入"))
                    }
                }
            },
        )
    }
    // Always composed; it shows nothing until a student is set, and its remembered dismiss clears
    // the shared state.
    StudentPhotoPreviewDialog(language, previewStudent.value, remember(previewStudent) { { previewStudent.value = null } })
    // The picker state is remembered inside this branch, so each opening starts from the stored
    // incident date.
    if (showDatePicker) {
        val pickerState = rememberDatePickerState(initialSelectedDateMillis = state.incidentDateMillis)
        val updateDate = remember(viewModel) { UpdateTeacherIncidentDateMillis(viewModel) }
        // OK stores the picked millis only when a date is selected and keeps the old date
        // otherwise; Cancel and outside taps just close the dialog.
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let(updateDate)
                    showDatePicker = false
                }) { Text(tr(language, "OK", "確定")) }
            },
            dismissButton = { TextButton(onClick = { showDatePicker = false }) { Text(tr(language, "Cancel", "取消")) } },
        ) { DatePicker(pickerState) }
    }
}

/**
 * Bound zero-argument reference; name and signature strings must match addAllTeacherGroupStudents
 * on the captured view model.
 */
internal class AddAllTeacherGroupStudentsRef(viewModel: AppViewModel) :
    FunctionReferenceImpl(
        0,
        viewModel,
        AppViewModel::class.java,
        "addAllTeacherGroupStudents",
        "addAllTeacherGroupStudents()V",
        0,
    ),
    () -> Any? {
    /**
     * receiver is the view model passed to the constructor, so the call reaches that same
     * instance.
     */
    override fun invoke() = (receiver as AppViewModel).addAllTeacherGroupStudents()
}

/**
 * Bound one-argument reference; arity 1 and the JVM signature must match
 * addTeacherSelectedStudent(TeacherStudentOption). Calls go to the view model captured at
 * construction.
 */
internal class AddTeacherSelectedStudentRef(viewModel: AppViewModel) :
    FunctionReferenceImpl(
        1,
        viewModel,
        AppViewModel::class.java,
        "addTeacherSelectedStudent",
        "addTeacherSelectedStudent(Lhk/edu/alrolio/adminplatform/data/model/TeacherStudentOption;)V",
        0,
    ),
    (TeacherStudentOption) -> Any? {
    /**
     * Serves as onAddStudent for the picker sheet; each tapped row passes its student through
     * here.
     */
    override fun invoke(student: TeacherStudentOption) = (receiver as AppViewModel).addTeacherSelectedStudent(student)
}

/**
 * Bound zero-argument reference; name and signature strings must match clearTeacherGroupSelection
 * on the captured view model.
 */
internal class ClearTeacherGroupSelectionRef(viewModel: AppViewModel) :
    FunctionReferenceImpl(
        0,
        viewModel,
        AppViewModel::class.java,
        "clearTeacherGroupSelection",
        "clearTeacherGroupSelection()V",
        0,
    ),
    () -> Any? {
    /**
     * Called from the sheet's onDismiss when the sheet was showing a group's students.
     */
    override fun invoke() = (receiver as AppViewModel).clearTeacherGroupSelection()
}

/**
 * Usable as a () -> Unit callback; keeps no state beyond the view model.
 */
private class ClearTeacherStudentSearchAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        // Called from the sheet's onDismiss when the sheet was showing search results.
        viewModel.clearTeacherStudentSearch()
    }
}

/**
 * Returns the view model's points for the token; no parsing happens here.
 */
private class ConsequencePointsFromTokenAction(private val viewModel: AppViewModel) : (String) -> Int {
    override fun invoke(value: String): Int {
        // Used to find the slider position of the stored consequence token.
        return viewModel.consequencePointsFromToken(value)
    }
}

/**
 * Returns whatever token the view model gives for the points, unchanged.
 */
private class ConsequenceTokenForPointsAction(private val viewModel: AppViewModel) : (Int) -> String {
    override fun invoke(value: Int): String {
        return viewModel.consequenceTokenForPoints(value)
    }
}

/**
 * Passes the group string through unchanged; no emptiness check happens here.
 */
private class LoadTeacherGroupStudentsAction(private val viewModel: AppViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        // Receives the group's subjectName, which is the key of the teaching-group option.
        viewModel.loadTeacherGroupStudents(value)
    }
}

/**
 * Returns the view model's label as is; no fallback is added here.
 */
private class LocalizedLabelFromKeyAction(private val viewModel: AppViewModel) : (String) -> String {
    override fun invoke(value: String): String {
        return viewModel.localizedLabelFromKey(value)
    }
}

/**
 * Returns the view model's name for the row as is, without caching here.
 */
private class LocalizedMisconductNameAction(private val viewModel: AppViewModel) : (TeacherMisconductMapRow) -> String {
    override fun invoke(value: TeacherMisconductMapRow): String {
        return viewModel.localizedMisconductName(value)
    }
}

/**
 * Opens the photo preview for one bound student by writing the shared preview state that
 * StudentPhotoPreviewDialog reads.
 */
internal class PreviewStudentAction(
    private val student: TeacherStudentOption,
    private val previewStudent: MutableState<TeacherStudentOption?>,
) : () -> Unit {
    /**
     * The preview opens only when the student's photo URL resolves. Otherwise the tap does
     * nothing.
     */
    override fun invoke() {
        if (resolveTeacherPhotoUrl(student.photoUrl) != null) {
            previewStudent.value = student
        }
    }
}

/**
 * Bound one-argument reference; arity 1 and the JVM signature must match
 * removeTeacherSelectedStudent(TeacherStudentOption). Calls go to the view model captured at
 * construction.
 */
internal class RemoveTeacherSelectedStudentRef(viewModel: AppViewModel) :
    FunctionReferenceImpl(
        1,
        viewModel,
        AppViewModel::class.java,
        "removeTeacherSelectedStudent",
        "removeTeacherSelectedStudent(Lhk/edu/alrolio/adminplatform/data/model/TeacherStudentOption;)V",
        0,
    ),
    (TeacherStudentOption) -> Any? {
    /**
     * Serves as each chip's click handler, so tapping a chip removes that student.
     */
    override fun invoke(student: TeacherStudentOption) = (receiver as AppViewModel).removeTeacherSelectedStudent(student)
}

/**
 * Passes no query; the search call receives no arguments from here.
 */
private class SearchTeacherStudentsAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.searchTeacherStudents()
    }
}

/**
 * Hands the whole row object over; nothing is copied or checked here.
 */
private class SelectTeacherMisconduct(private val viewModel: AppViewModel) :
    (TeacherMisconductMapRow) -> Unit {
  /**
   * Called alike from quick rows, the radio rows and their radio buttons.
   */
  override fun invoke(row: TeacherMisconductMapRow) =
      viewModel.selectTeacherMisconduct(row)
}

/**
 * Each invocation submits again; this wrapper does not guard against repeats.
 */
private class SubmitTeacherCreate(private val viewModel: AppViewModel) : () -> Unit {
  /**
   * Runs whenever the Submit button is clicked; whether the button is enabled comes from
   * teacherCreateCanSubmit.
   */
  override fun invoke() = viewModel.submitTeacherCreate()
}

/**
 * Binds one student so the callback can be used as a no-argument click handler.
 */
internal class TeacherStudentAddAction(
    private val onAddStudent: (TeacherStudentOption) -> Unit,
    private val student: TeacherStudentOption,
) : (() -> Unit) {
    override fun invoke() {
        onAddStudent(student)
    }
}

/**
 * Index adapter for the picker's content type; paired with TeacherStudentPickerSheetNullKey, every
 * student row gets null.
 */
class TeacherStudentPickerSheetContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must be within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/**
 * Typed over Any?, so the key lambda at the call site casts back to TeacherStudentOption; items
 * must hold only those.
 */
class TeacherStudentPickerSheetItemKey(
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
object TeacherStudentPickerSheetNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

/**
 * Consequence string goes straight through, so any trimming happens in the view model.
 */
private class UpdateTeacherConsequenceToken(private val viewModel: AppViewModel) :
    (String) -> Unit {
  /**
   * Receives the token that consequenceTokenForPoints produced for the slider's chosen points.
   */
  override fun invoke(consequence: String) =
      viewModel.updateTeacherConsequenceToken(consequence)
}

/**
 * Passes the query text through unchanged; empty strings are forwarded too.
 */
private class UpdateTeacherCreateSearchQueryAction(private val viewModel: AppViewModel) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.updateTeacherCreateSearchQuery(value)
    }
}

/**
 * Millis value is forwarded raw, with no time-zone conversion or range check.
 */
private class UpdateTeacherIncidentDateMillis(private val viewModel: AppViewModel) :
    (Long) -> Unit {
  /**
   * Receives the date picker's selectedDateMillis when OK is pressed with a date chosen.
   */
  override fun invoke(millis: Long) = viewModel.updateTeacherIncidentDateMillis(millis)
}

/**
 * Remarks are forwarded on every call, blank text included, without trimming.
 */
private class UpdateTeacherRemarks(private val viewModel: AppViewModel) : (String) -> Unit {
  override fun invoke(remarks: String) = viewModel.updateTeacherRemarks(remarks)
}

/**
 * Passes the category key string through as is, including empty strings.
 */
private class UpdateTeacherSelectedCategoryKey(private val viewModel: AppViewModel) :
    (String) -> Unit {
  override fun invoke(categoryKey: String) =
      viewModel.updateTeacherSelectedCategoryKey(categoryKey)
}

/**
 * Bound one-argument reference; arity 1 and the String signature must match
 * updateTeacherSelectedTypeKey on the captured view model.
 */
internal class UpdateTeacherSelectedTypeKeyRef(viewModel: AppViewModel) :
    FunctionReferenceImpl(
        1,
        viewModel,
        AppViewModel::class.java,
        "updateTeacherSelectedTypeKey",
        "updateTeacherSelectedTypeKey(Ljava/lang/String;)V",
        0,
    ),
    (String) -> Any? {
    /**
     * Serves as the type choice row's onSelect and receives the chosen type key.
     */
    override fun invoke(typeKey: String) = (receiver as AppViewModel).updateTeacherSelectedTypeKey(typeKey)
}
