/*
 * Builds the screen where a teacher raises an SOS report in steps (location, emergency type,
 * sometimes a student, then remark and attachments) or follows one open ticket with its event
 * thread and replies. TeacherSOSScreen shows the ticket view whenever state.activeTicket is set
 * and the report view otherwise, and both read all data from viewModel.teacherSOSUiState. Every
 * user action goes back through small function classes that forward to AppViewModel methods, held
 * with remember(viewModel) so the same instances survive recompositions. The current step, picker
 * visibility, photo and SosAudioRecorder are local Compose state, while selections, results and
 * tickets sit in the view model. Lazy lists use helper classes that map an index to an item, key
 * or content type.
 */
package hk.edu.alrolio.adminplatform.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import hk.edu.alrolio.adminplatform.AppViewModel
import hk.edu.alrolio.adminplatform.Language
import hk.edu.alrolio.adminplatform.PlatformConstructors
import hk.edu.alrolio.adminplatform.TeacherSOSUiState
import hk.edu.alrolio.adminplatform.data.model.TeacherSOSRoom
import hk.edu.alrolio.adminplatform.data.model.TeacherSOSTicket
import hk.edu.alrolio.adminplatform.data.model.TeacherSOSTicketEvent
import hk.edu.alrolio.adminplatform.data.model.TeacherStudentOption
import hk.edu.alrolio.adminplatform.ui.theme.SuccessGreen
import java.io.File

/** The steps of an SOS report: where, what, (which student), then the details and submit. */
enum class TeacherSOSStep { LOCATION, EMERGENCY, STUDENT, DETAILS }

/**
 * A voice note for an SOS report or reply, recorded with MediaRecorder into a cache file.
 * [recordedFile] is the finished recording (null until one is stopped with sound in it).
 */
class SosAudioRecorder(private val context: Context) {
    /**
     * Non-null only between a successful start and the next stop or discard, so it doubles as the
     * "is a recorder open" test in both.
     */
    private var recorder: MediaRecorder? = null
    /**
     * The temp file being written by the open recorder; it becomes recordedFile on stop, or is
     * deleted if empty.
     */
    private var output: File? = null
    /**
     * Compose state, so the Stop / Voice note buttons recompose as soon as recording starts or
     * ends.
     */
    var isRecording by mutableStateOf(false)
        private set
    /**
     * Stays null while a take is in progress; it is set only by stop, so an ongoing recording
     * never counts as an attachment.
     */
    var recordedFile by mutableStateOf<File?>(null)
        private set

    /**
     * Discards first, so starting again deletes both any open take and the previous finished file;
     * that is how "Record again" replaces the old voice note.
     */
    fun start() {
        discard()
        val file = File.createTempFile("sos-audio-", ".m4a", context.cacheDir)
        // From API 31 the recorder comes from PlatformConstructors.mediaRecorder(context); older
        // levels use the no-argument constructor, deprecated there.
        val mediaRecorder = if (Build.VERSION.SDK_INT >= 31) {
            PlatformConstructors.mediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
        // MediaRecorder needs this order: source, then format, then encoder and file, then prepare
        // before start; swapping steps makes it throw an IllegalStateException.
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mediaRecorder.setOutputFile(file.absolutePath)
            mediaRecorder.prepare()
            mediaRecorder.start()
        } catch (error: Exception) {
            mediaRecorder.release()
            file.delete()
            return
        }
        recorder = mediaRecorder
        output = file
        isRecording = true
    }

    /** Ends the recording; an empty file counts as no recording. */
    fun stop() {
        // Calling stop when nothing is recording does nothing.
        val mediaRecorder = recorder ?: return
        // MediaRecorder.stop throws when no usable audio was captured (for example stop right
        // after start); the error is swallowed and the length check below decides instead.
        runCatching { mediaRecorder.stop() }
        mediaRecorder.release()
        recorder = null
        isRecording = false
        // A take stopped at once leaves a 0-byte file, so recordedFile becomes null and that file
        // is deleted on the next line.
        recordedFile = output?.takeIf { it.isFile && it.length() > 0 }
        if (recordedFile == null) output?.delete()
        output = null
    }

    /** Stops any recording and deletes what was recorded. */
    fun discard() {
        // Stop may throw on a take with no data; release still runs so the native recorder is
        // freed.
        recorder?.let { runCatching { it.stop() }; it.release() }
        recorder = null
        isRecording = false
        output?.delete()
        output = null
        // This also deletes the finished recording, so a file already handed to the view model
        // must be dropped with clear rather than discard.
        recordedFile?.delete()
        recordedFile = null
    }

    /** Forgets the finished recording without deleting it (it has been handed on). */
    fun clear() {
        // Unlike discard, the file stays on disk for whoever now holds it.
        recordedFile = null
    }
}

/** Copies a picked picture into the cache, so it can be sent as a file; null if it can't be read. */
internal fun copyPickedImageToCache(context: Context, uri: Uri, prefix: String): File? = runCatching {
    // A null MIME type becomes empty and falls to ".jpg"; for example "image/png" gives ".png",
    // "image/heic" gives ".jpg".
    val type = context.contentResolver.getType(uri).orEmpty()
    val suffix = when {
        type.endsWith("png") -> ".png"
        type.endsWith("webp") -> ".webp"
        else -> ".jpg"
    }
    val file = File.createTempFile(prefix, suffix, context.cacheDir)
    // A null stream makes !! throw, and like any other exception here it makes the whole function
    // return null.
    context.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
    file
}.getOrNull()

/** Opens an SOS ticket's photo or voice note in whatever app views it. */
internal fun openTeacherSOSAttachment(context: Context, url: String) {
    // FLAG_ACTIVITY_NEW_TASK lets the intent start from a Context that is not an Activity.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // If no installed app handles the URL the error is swallowed and the tap does nothing.
    runCatching { context.startActivity(intent) }
}

/** A row to choose one option of an SOS step. */
@Composable
internal fun SosSelectionRow(icon: ImageVector, label: String, selected: Boolean, accent: Color, onClick: () -> Unit) {
    // A selected row gets the accent at 12% alpha behind it; clickable sits before padding so the
    // whole padded area takes the tap.
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (selected) accent.copy(alpha = 0.12f) else AppSurfaceSecondary, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(icon, contentDescription = null, tint = accent)
        Text(label, Modifier.weight(1f), color = AppTextPrimary)
        if (selected) Icon(Icons.Default.CheckCircle, contentDescription = null, tint = accent)
    }
}

/** The unread count in a ticket's badge. */
@Composable
internal fun RowScope.TeacherSOSTicketUnreadBadge(ticket: TeacherSOSTicket) {
    // Builds a TicketUnreadBadge for the ticket and invokes it at once with this RowScope.
    TicketUnreadBadge(ticket)(this)
}

/** One event of a ticket: who said or did what and when, with its photo and voice note. */
@Composable
internal fun TeacherSOSTicketEventBubble(language: Language, event: TeacherSOSTicketEvent, onAttachmentClick: (String) -> Unit) {
    // Events whose actor type is "teacher" are drawn as the user's own, aligned right with the
    // accent tint; all others sit left.
    val mine = event.actor?.type == "teacher"
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
        Column(
            Modifier
                .fillMaxWidth(0.85f)
                .background(if (mine) AppAccent.copy(alpha = 0.10f) else AppSurfaceSecondary, RoundedCornerShape(14.dp))
                .padding(12.dp),
        ) {
            // A timestamp shaped like "yyyy-MM-ddTHH:mm:ss" shows as "yyyy-MM-dd HH:mm"; a null
            // name or time is dropped, so the line may show only one part or be empty.
            Text(
                listOfNotNull(event.actor?.name, event.createdAt?.replace('T', ' ')?.take(16)).joinToString(" · "),
                color = AppTextSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            event.body?.takeIf { it.isNotBlank() }?.let { Text(it, color = AppTextPrimary) }
            event.toStatusLabel?.takeIf { it.isNotBlank() }?.let {
                Text(tr(language, "Status: $it", "狀態：$it"), color = AppAccent, fontWeight = FontWeight.SemiBold)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both photo and voice note links go through resolveTeacherPhotoUrl, and the raw
                // URL is used when that returns null.
                event.photoUrl?.takeIf { it.isNotBlank() }?.let { url ->
                    TextButton(onClick = { onAttachmentClick(resolveTeacherPhotoUrl(url) ?: url) }) { Text(tr(language, "Photo", "相片")) }
                }
                event.audioUrl?.takeIf { it.isNotBlank() }?.let { url ->
                    TextButton(onClick = { onAttachmentClick(resolveTeacherPhotoUrl(url) ?: url) }) { Text(tr(language, "Voice note", "錄音")) }
                }
            }
        }
    }
}

/**
 * Prefers the label in the current language, then the other language's, then the raw
 * emergencyType; the result is null only when all three are null.
 */
private fun TeacherSOSTicket.emergencyLabel(language: Language): String? =
    (if (language == Language.EN) emergencyLabelEn ?: emergencyLabelZh else emergencyLabelZh ?: emergencyLabelEn) ?: emergencyType

/** The voice note and photo controls of a report or a reply. */
@Composable
private fun SosAttachmentControls(language: Language, recorder: SosAudioRecorder, photo: MutableState<File?>, enabled: Boolean) {
    // Shared by the report and the reply form; the recorder and photo holder belong to the caller,
    // so this only starts, stops and replaces them.
    val context = LocalContext.current
    // When the user grants the microphone, recording starts straight away, so one tap is enough; a
    // denial leaves everything unchanged.
    val askMicrophone = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) recorder.start()
    }
    // A cancelled pick gives a null uri and keeps the current photo; a picked image that cannot be
    // copied sets the photo to null.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) photo.value = copyPickedImageToCache(context, uri, "sos-photo-")
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The Stop button has no enabled flag, so a take can still be ended while a submit or send
        // is in progress.
        if (recorder.isRecording) {
            OutlinedButton(onClick = recorder::stop) {
                Icon(Icons.Default.Stop, contentDescription = null)
                Spacer(Modifier.width(6.dp))
                Text(tr(language, "Stop recording", "停止錄音"))
            }
        } else {
            // Starts directly when RECORD_AUDIO is already granted, otherwise asks and lets the
            // launcher callback start it.
            OutlinedButton(enabled = enabled, onClick = {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    recorder.start()
                } else {
                    askMicrophone.launch(Manifest.permission.RECORD_AUDIO)
                }
            }) {
                Icon(Icons.Default.Mic, contentDescription = null)
                Spacer(Modifier.width(6.dp))
                Text(if (recorder.recordedFile != null) tr(language, "Record again", "重新錄音") else tr(language, "Voice note", "錄音"))
            }
        }
        OutlinedButton(enabled = enabled, onClick = { pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) {
            Icon(Icons.Default.Photo, contentDescription = null)
            Spacer(Modifier.width(6.dp))
            Text(if (photo.value != null) tr(language, "Change photo", "更換相片") else tr(language, "Photo", "相片"))
        }
    }
    // These notes follow recordedFile and photo, so nothing shows during a take until it is
    // stopped with sound in it.
    if (recorder.recordedFile != null) Text(tr(language, "Voice note attached", "已附錄音"), color = SuccessGreen)
    if (photo.value != null) Text(tr(language, "Photo attached", "已附相片"), color = SuccessGreen)
}

/** SOS: report an emergency step by step, or follow an open ticket (events, reply, reopen). */
@Composable
internal fun TeacherSOSScreen(viewModel: AppViewModel) {
    BackToTeacherRecordsHandler(viewModel)
    val language = viewModel.language
    val state = viewModel.teacherSOSUiState
    val activeTicket = state.activeTicket
    // The Refresh and New SOS actions appear only while a ticket is open.
    TeacherScaffold(
        viewModel = viewModel,
        title = tr(language, "SOS", "緊急求助"),
        onLanguageChange = remember(viewModel) { UpdateLanguage132(viewModel) },
        onLogout = remember(viewModel) { Logout130(viewModel) },
        onBack = remember(viewModel) { BackToTeacherRecords129(viewModel) },
        actions = {
            if (activeTicket != null) {
                IconButton(onClick = remember(viewModel) { RefreshTeacherSOSTicket(viewModel) }) {
                    IconToolTip(tr(language, "Refresh", "重新整理"), Icons.Default.Refresh, tr(language, "Refresh", "重新整理"))
                }
                IconButton(onClick = remember(viewModel) { StartNewTeacherSOS(viewModel) }) {
                    IconToolTip(tr(language, "New SOS", "新求助"), Icons.Default.Add, tr(language, "New SOS", "新求助"))
                }
            }
        },
    ) { padding ->
        val modifier = Modifier.padding(padding).fillMaxSize()
        // Switching on activeTicket removes the other view from composition, which disposes its
        // recorder through SosRecorderDisposer.
        if (activeTicket != null) {
            TeacherSOSTicketView(viewModel, activeTicket, state, modifier)
        } else {
            TeacherSOSReportView(viewModel, state, modifier)
        }
    }
}

/**
 * The report wizard: moves through TeacherSOSStep values in local state, keeps selections in the
 * view model, and lists the teacher's tickets below the current step.
 */
@Composable
private fun TeacherSOSReportView(viewModel: AppViewModel, state: TeacherSOSUiState, modifier: Modifier) {
    val language = viewModel.language
    val context = LocalContext.current
    // The step is local remembered state, so it starts again at LOCATION whenever this view
    // re-enters composition.
    val step = remember { mutableStateOf(TeacherSOSStep.LOCATION) }
    // Room rows show at first, hide once a room is tapped, and come back when Back returns to
    // LOCATION.
    val showRoomPicker = remember { mutableStateOf(true) }
    val showStudentResults = remember { mutableStateOf(false) }
    val previewStudent = remember { mutableStateOf<TeacherStudentOption?>(null) }
    val photo = remember { mutableStateOf<File?>(null) }
    // Built with the application context so the recorder does not hold the Activity; one recorder
    // lives as long as this view stays composed.
    val recorder = remember { SosAudioRecorder(context.applicationContext) }
    // rememberUpdatedState lets the disposer read the isSubmitting value at dispose time rather
    // than the value from when the effect started.
    val isSubmittingNow = rememberUpdatedState(state.isSubmitting)
    // Keyed on the recorder, so the effect is set up once; leaving the view discards the voice
    // note unless a submit is in flight and still needs the file.
    DisposableEffect(recorder) { SosRecorderDisposer(recorder, isSubmittingNow) }
    val onRoomSelected = remember(viewModel) { UpdateTeacherSOSRoom(viewModel) }
    val onStudentSelected = remember(viewModel) { SelectTeacherSOSStudent(viewModel) }
    val submit = remember(viewModel) { SubmitTeacherSOS(viewModel) }
    val openTicket = remember(viewModel) { OpenTeacherSOSTicket144(viewModel) }
    val rooms = state.rooms
    val students = state.searchResults
    val tickets = state.tickets
    // The item renderers are rebuilt on each recomposition with the current lists and state, so
    // lazy items always read fresh values.
    val roomItem = RoomItemContent(rooms, state, onRoomSelected, showRoomPicker, step)
    val studentItem = StudentItemContent(students, language, state, onStudentSelected, showStudentResults, step, previewStudent)
    val ticketItem = TeacherSOSTicketItemContent(tickets) { openTicket(it.id) }
    LazyColumn(modifier, contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
                state.successMessage?.let { Text(it, color = SuccessGreen) }
                state.errorMessage?.let { ErrorText(it) }
                // The load button appears only when there are no rooms and nothing is loading, so
                // an empty result can be retried.
                if (rooms.isEmpty() && !state.isLoading) {
                    OutlinedButton(onClick = remember(viewModel) { LoadTeacherSOSOptions(viewModel) }) {
                        Text(tr(language, "Load SOS options", "載入求助選項"))
                    }
                }
                val stepTitle = when (step.value) {
                    TeacherSOSStep.LOCATION -> tr(language, "1. Where are you?", "1. 你在哪裏？")
                    TeacherSOSStep.EMERGENCY -> tr(language, "2. What happened?", "2. 發生甚麼事？")
                    TeacherSOSStep.STUDENT -> tr(language, "3. Which student?", "3. 哪位學生？")
                    TeacherSOSStep.DETAILS -> tr(language, "Details and send", "詳情及送出")
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stepTitle, Modifier.weight(1f), color = AppTextPrimary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                    if (step.value != TeacherSOSStep.LOCATION) {
                        // Back mirrors the forward path: DETAILS returns to STUDENT only for
                        // "student_missing", otherwise to EMERGENCY; STUDENT returns to EMERGENCY
                        // and EMERGENCY to LOCATION.
                        TextButton(onClick = {
                            step.value = when (step.value) {
                                TeacherSOSStep.DETAILS -> if (state.selectedEmergencyType == "student_missing") TeacherSOSStep.STUDENT else TeacherSOSStep.EMERGENCY
                                TeacherSOSStep.STUDENT -> TeacherSOSStep.EMERGENCY
                                else -> TeacherSOSStep.LOCATION
                            }
                            if (step.value == TeacherSOSStep.LOCATION) showRoomPicker.value = true
                        }) { Text(tr(language, "Back", "上一步")) }
                    }
                }
            }
        }
        when (step.value) {
            TeacherSOSStep.LOCATION -> {
                if (showRoomPicker.value) {
                    // Keys are "room-<id>", so room ids must be unique or the lazy list fails; all
                    // rooms share a null content type.
                    items(
                        count = rooms.size,
                        key = RoomItemKeys({ "room-${(it as TeacherSOSRoom).id}" }, rooms),
                        contentType = RoomItemContentType(DefaultRoomItemKey, rooms),
                    ) { roomItem(this, it) }
                }
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        SosSelectionRow(
                            icon = Icons.Default.Edit,
                            label = tr(language, "Other location", "其他地點"),
                            selected = state.isOtherLocation,
                            accent = AppAccent,
                            onClick = remember(viewModel) { SelectTeacherSOSOtherLocation(viewModel) },
                        )
                        if (state.isOtherLocation) {
                            OutlinedTextField(
                                value = state.otherLocation,
                                onValueChange = remember(viewModel) { UpdateTeacherSOSOtherLocation(viewModel) },
                                modifier = Modifier.fillMaxWidth(),
                                singleLine = true,
                                label = { Text(tr(language, "Location", "地點")) },
                            )
                        }
                        // Next needs a chosen room or non-blank other-location text; typing only
                        // spaces keeps it hidden.
                        if (state.selectedRoomId != null || (state.isOtherLocation && state.otherLocation.isNotBlank())) {
                            Button(onClick = { step.value = TeacherSOSStep.EMERGENCY }, modifier = Modifier.fillMaxWidth()) {
                                Text(tr(language, "Next", "下一步"))
                            }
                        }
                    }
                }
            }
            TeacherSOSStep.EMERGENCY -> item {
                // Remembered inside the item, so the wrapper survives recompositions of this item.
                val updateType = remember(viewModel) { UpdateTeacherSOSEmergencyType(viewModel) }
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Labels fall back from the current language to the other, then to the key, as
                    // for ticket labels.
                    state.emergencyTypes.forEach { type ->
                        SosSelectionRow(
                            icon = Icons.Default.WarningAmber,
                            label = (if (language == Language.EN) type.labelEn ?: type.labelZh else type.labelZh ?: type.labelEn) ?: type.key,
                            selected = state.selectedEmergencyType == type.key,
                            accent = Color(0xFFC62828),
                            onClick = {
                                updateType(type.key)
                                step.value = if (type.key == "student_missing") TeacherSOSStep.STUDENT else TeacherSOSStep.DETAILS
                            },
                        )
                    }
                }
            }
            TeacherSOSStep.STUDENT -> {
                item {
                    // Search takes no argument; it runs on the query already pushed through
                    // UpdateTeacherSOSSearchQuery.
                    val search = remember(viewModel) { SearchTeacherSOSStudents(viewModel) }
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(
                            value = state.searchQuery,
                            onValueChange = remember(viewModel) { UpdateTeacherSOSSearchQuery(viewModel) },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            label = { Text(tr(language, "Search student", "搜尋學生")) },
                            trailingIcon = {
                                IconButton(onClick = {
                                    search()
                                    showStudentResults.value = true
                                }) { IconToolTip(tr(language, "Search", "搜尋"), Icons.Default.Search, tr(language, "Search", "搜尋")) }
                            },
                        )
                        if (state.isStudentSearchLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
                        state.studentSearchError?.let { ErrorText(it) }
                        // Next appears only once a student is selected, so a missing-student
                        // report cannot reach DETAILS without one through this path.
                        state.selectedStudent?.let { selected ->
                            Text(tr(language, "Selected: ", "已選：") + selected.classAndNoLabel(language), color = AppTextPrimary)
                            Button(onClick = { step.value = TeacherSOSStep.DETAILS }, modifier = Modifier.fillMaxWidth()) {
                                Text(tr(language, "Next", "下一步"))
                            }
                        }
                    }
                }
                // Results show only after the search icon is tapped and hide again once a student
                // is chosen or previewed.
                if (showStudentResults.value) {
                    items(
                        count = students.size,
                        key = StudentItemKeys({ "student-${(it as TeacherStudentOption).value}" }, students),
                        contentType = StudentItemContentType(StudentItemsNullKey, students),
                    ) { studentItem(this, it) }
                }
            }
            TeacherSOSStep.DETAILS -> item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Uses the other-location text, or the selected room's label, display name or
                    // code; a room id not in the list gives null and drops out of the summary.
                    val location = if (state.isOtherLocation) state.otherLocation else rooms.firstOrNull { it.id == state.selectedRoomId }?.let { it.label ?: it.displayName ?: it.roomCode }
                    val type = state.emergencyTypes.firstOrNull { it.key == state.selectedEmergencyType }
                    // The type label here falls back from the current language straight to the
                    // key, without trying the other language.
                    Text(
                        listOfNotNull(location, type?.let { (if (language == Language.EN) it.labelEn else it.labelZh) ?: it.key }, state.selectedStudent?.classAndNoLabel(language)).joinToString(" · "),
                        color = AppTextPrimary,
                    )
                    if (state.recipient.isNotBlank()) Text(tr(language, "Sent to: ${state.recipient}", "通知：${state.recipient}"), color = AppTextSecondary)
                    OutlinedTextField(
                        value = state.remark,
                        onValueChange = remember(viewModel) { UpdateTeacherSOSRemark(viewModel) },
                        modifier = Modifier.fillMaxWidth(),
                        minLines = 2,
                        label = { Text(tr(language, "Remark", "備註")) },
                    )
                    SosAttachmentControls(language, recorder, photo, enabled = !state.isSubmitting)
                    // Stopping first finishes the take so recordedFile is set; otherwise an
                    // ongoing recording would be sent as a null audio file.
                    Button(
                        onClick = {
                            if (recorder.isRecording) recorder.stop()
                            submit(recorder.recordedFile, photo.value)
                        },
                        enabled = state.canSubmit,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC62828)),
                    ) {
                        if (state.isSubmitting) {
                            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = Color.White)
                        } else {
                            Text(tr(language, "Send SOS", "發出求助"))
                        }
                    }
                }
            }
        }
        if (tickets.isNotEmpty()) {
            item {
                Text(tr(language, "My SOS tickets", "我的求助"), color = AppTextPrimary, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 12.dp))
            }
            // Tickets are keyed "ticket-<id>"; tapping one forwards its id to
            // OpenTeacherSOSTicket144.
            items(
                count = tickets.size,
                key = TicketItemKeys({ "ticket-${(it as TeacherSOSTicket).id}" }, tickets),
                contentType = TicketItemContentType(TicketItemsNullKey, tickets),
            ) { ticketItem(this, it) }
        }
    }
    // The dialog gets the student being previewed; dismissing it sets that back to null.
    StudentPhotoPreviewDialog(language, previewStudent.value, remember(previewStudent) { { previewStudent.value = null } })
}

/**
 * Joins class code, number and name with " / ", for example "3A / 12 / <name>"; null parts drop
 * out, and the name prefers the current language.
 */
private fun TeacherStudentOption.classAndNoLabel(language: Language): String =
    listOfNotNull(classcode, no, if (language == Language.EN) ename ?: cname else cname ?: ename).joinToString(" / ")

/**
 * Shows one ticket's header, its events and a reply form; the reply draft and photo are keyed to
 * ticket.id so opening another ticket starts empty.
 */
@Composable
private fun TeacherSOSTicketView(viewModel: AppViewModel, ticket: TeacherSOSTicket, state: TeacherSOSUiState, modifier: Modifier) {
    val language = viewModel.language
    val context = LocalContext.current
    val events = state.ticketEvents
    var reply by remember(ticket.id) { mutableStateOf("") }
    val photo = remember(ticket.id) { mutableStateOf<File?>(null) }
    // Not keyed to the ticket, so the recorder lives for as long as this view stays composed.
    val recorder = remember { SosAudioRecorder(context.applicationContext) }
    val isSendingNow = rememberUpdatedState(state.isSendingTicketMessage)
    // Same disposal rule as the report view, with the sending-message flag in place of the
    // submitting one.
    DisposableEffect(recorder) { SosRecorderDisposer(recorder, isSendingNow) }
    val send = remember(viewModel) { SendTeacherSOSTicketMessage(viewModel) }
    // A sent reply and its attachments are cleared once the server has taken them; a refused one stays.
    var sent by remember(ticket.id) { mutableStateOf(false) }
    // Runs again whenever sent or the sending flag changes, so it sees the moment a send it
    // started has finished.
    LaunchedEffect(sent, state.isSendingTicketMessage) {
        if (sent && !state.isSendingTicketMessage) {
            if (state.ticketErrorMessage == null) {
                reply = ""
                // clear, not discard: the file has been handed to the view model and must not be
                // deleted here.
                recorder.clear()
                photo.value = null
            }
            // Reset whatever the outcome, so only the next tap on Send arms the clearing again.
            sent = false
        }
    }
    val eventItem = TeacherSOSTicketEventItemContent(events, language, context)
    LazyColumn(modifier, contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            CardPanel {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Falls back to a built reference when none is given, for example id 42 shows
                    // "SOS-42".
                    Text(ticket.reference ?: "SOS-${ticket.id}", Modifier.weight(1f), color = AppTextPrimary, fontWeight = FontWeight.Bold)
                    // Status text falls back from the label to the raw status; only "done" uses
                    // the secondary colour.
                    Text(ticket.statusLabel ?: ticket.status.orEmpty(), color = if (ticket.status == "done") AppTextSecondary else Color(0xFFC62828), fontWeight = FontWeight.SemiBold)
                }
                // Joins emergency label, location (or room) and missing student with " · ",
                // leaving out any null part.
                Text(listOfNotNull(ticket.emergencyLabel(language), ticket.location ?: ticket.room, ticket.missingStudent).joinToString(" · "), color = AppTextSecondary)
                ticket.remark?.takeIf { it.isNotBlank() }?.let { Text(it, color = AppTextPrimary) }
                ticket.resolutionNote?.takeIf { it.isNotBlank() }?.let { Text(tr(language, "Resolution: $it", "處理結果：$it"), color = AppTextPrimary) }
                if (state.isLoadingTickets) LinearProgressIndicator(Modifier.fillMaxWidth())
                state.ticketErrorMessage?.let { ErrorText(it) }
                state.successMessage?.let { Text(it, color = SuccessGreen) }
                // canReopen is compared with true, so null counts as not reopenable.
                if (ticket.canReopen == true) {
                    OutlinedButton(onClick = remember(viewModel) { ReopenTeacherSOSTicket(viewModel) }) { Text(tr(language, "Reopen", "重新開啟")) }
                }
            }
        }
        items(
            count = events.size,
            key = TeacherSOSTicketEventKey({ it.id }, events),
            contentType = TeacherSOSTicketEventContentType(TeacherSOSTicketNullKey, events),
        ) { eventItem(this, it) }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = reply,
                    onValueChange = { reply = it },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 2,
                    label = { Text(tr(language, "Reply", "回覆")) },
                )
                SosAttachmentControls(language, recorder, photo, enabled = !state.isSendingTicketMessage)
                Button(
                    onClick = {
                        if (recorder.isRecording) recorder.stop()
                        send(reply, recorder.recordedFile, photo.value)
                        sent = true
                    },
                    enabled = !state.isSendingTicketMessage && (reply.isNotBlank() || recorder.recordedFile != null || photo.value != null),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    if (state.isSendingTicketMessage) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text(tr(language, "Send", "傳送"))
                }
            }
        }
    }
}

/**
 * Forwards to backToTeacherRecords, with the same behaviour as BackToTeacherRecords149.
 */
private class BackToTeacherRecords129(private val viewModel: AppViewModel) : Function0<Unit> {
  override fun invoke() {
    viewModel.backToTeacherRecords()
  }
}

/**
 * Returns null for every item, so no room row gets its own key.
 */
private object DefaultRoomItemKey : (@ParameterName("item") Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

/**
 * Each call reloads the options; nothing here skips repeated calls.
 */
private class LoadTeacherSOSOptions(private val viewModel: AppViewModel) : Function0<Unit> {
  override fun invoke() {
    viewModel.loadTeacherSOSOptions()
  }
}

/**
 * Same forwarding as Logout145 and LogoutAction4; each call invokes logout.
 */
private class Logout130(private val viewModel: AppViewModel) : Function0<Unit> {
  override fun invoke() {
    viewModel.logout()
  }
}

/**
 * Ticket id passes through unchanged, with no range or existence check.
 */
private class OpenTeacherSOSTicket(private val viewModel: AppViewModel) : (Int) -> Unit {
  override fun invoke(ticketId: Int) = viewModel.openTeacherSOSTicket(ticketId)
}

/**
 * Forwards the Int ticket argument unchanged, with no check in this class.
 */
private class OpenTeacherSOSTicket144(private val viewModel: AppViewModel) : Function1<Int, Unit> {
  override fun invoke(ticketId: Int) {
    viewModel.openTeacherSOSTicket(ticketId)
  }
}

/**
 * Reloads through the view model; this wrapper holds no ticket identity.
 */
private class RefreshTeacherSOSTicket(private val viewModel: AppViewModel) : () -> Unit {
  override fun invoke() = viewModel.refreshTeacherSOSTicket()
}

/**
 * Holds no state of its own; every call forwards to reopenTeacherSOSTicket.
 */
private class ReopenTeacherSOSTicket(private val viewModel: AppViewModel) : Function0<Unit> {
  override fun invoke() {
    viewModel.reopenTeacherSOSTicket()
  }
}

/**
 * Draws one room row of the LOCATION step; the list is typed Any? and each entry is cast to
 * TeacherSOSRoom.
 */
private class RoomItemContent(
    private val items: List<Any?>,
    private val state: TeacherSOSUiState,
    private val onRoomSelected: (Int) -> Unit,
    private val showRoomPicker: MutableState<Boolean>,
    private val step: MutableState<TeacherSOSStep>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The list must hold only TeacherSOSRoom entries, or this cast throws.
        val room = items[index] as TeacherSOSRoom
        SosSelectionRow(
            icon = Icons.Default.LocationOn,
            label = room.label ?: room.displayName ?: room.roomCode ?: "#${room.id}",
            selected = !state.isOtherLocation && state.selectedRoomId == room.id,
            accent = AppAccent,
            onClick =
                remember(onRoomSelected, room) {
                    TeacherSosRoomSelectAction(onRoomSelected, room, showRoomPicker, step)
                },
        )
    }
}

/**
 * Paired with DefaultRoomItemKey, so every room row reports the same null content type.
 */
private class RoomItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/**
 * Maps an index to the room key; the list must not change between the count and these calls.
 */
private class RoomItemKeys(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

/**
 * Takes no query argument; search input must already be in the view model.
 */
private class SearchTeacherSOSStudents(private val viewModel: AppViewModel) : Function0<Unit> {
  override fun invoke() {
    viewModel.searchTeacherSOSStudents()
  }
}

/**
 * Takes no argument; the other-location text is set through a separate String callback.
 */
private class SelectTeacherSOSOtherLocation(private val viewModel: AppViewModel) : Function0<Unit> {
  override fun invoke() {
    viewModel.selectTeacherSOSOtherLocation()
  }
}

/**
 * A null option is forwarded as well, so callers may pass null.
 */
private class SelectTeacherSOSStudent(private val viewModel: AppViewModel) : Function1<TeacherStudentOption?, Unit> {
  override fun invoke(student: TeacherStudentOption?) {
    viewModel.selectTeacherSOSStudent(student)
  }
}

/**
 * Passes the text and both optional files through unchanged, in that order.
 */
private class SendTeacherSOSTicketMessage(private val viewModel: AppViewModel) : Function3<String, File?, File?, Unit> {
  override fun invoke(body: String, audioFile: File?, photoFile: File?) {
    viewModel.sendTeacherSOSTicketMessage(body, audioFile, photoFile)
  }
}

/**
 * Shared by both views; the State is the report's isSubmitting or the ticket's
 * isSendingTicketMessage, read only when the effect is disposed.
 */
private class SosRecorderDisposer(
    private val recorder: SosAudioRecorder,
    private val isSubmittingNow: State<Boolean>,
) : DisposableEffectResult {
    /**
     * Reads the submitting flag at dispose time; the recording is kept only while submitting.
     */
    override fun dispose() {
        if (!isSubmittingNow.value) recorder.discard()
    }
}

/**
 * Holds only the view model; each call starts a new teacher SOS.
 */
private class StartNewTeacherSOS(private val viewModel: AppViewModel) : Function0<Unit> {
  override fun invoke() {
    viewModel.startNewTeacherSOS()
  }
}

/**
 * Draws one student result; the list is typed Any? and cast to TeacherStudentOption, with tap to
 * select and a separate preview action.
 */
private class StudentItemContent(
    private val items: List<Any?>,
    private val language: Language,
    private val state: TeacherSOSUiState,
    private val onStudentSelected: (TeacherStudentOption) -> Unit,
    private val showStudentResults: MutableState<Boolean>,
    private val step: MutableState<TeacherSOSStep>,
    private val previewStudent: MutableState<TeacherStudentOption?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val student = items[index] as TeacherStudentOption
        // Selection is matched on value, so a newer copy of the same student from another search
        // still shows as selected.
        val selected = state.selectedStudent?.value == student.value
        StudentOptionRow(
            language = language,
            student = student,
            selected = selected,
            onClick =
                remember(onStudentSelected, student) {
                    TeacherSosStudentSelectAction(onStudentSelected, student, showStudentResults, step)
                },
            onPreview =
                remember(student) {
                    TeacherSosPreviewAction(student, showStudentResults, previewStudent)
                },
        )
    }
}

/**
 * Used with StudentItemsNullKey, so all student rows share a null content type.
 */
private class StudentItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/**
 * Keys are built from each student's value, so two results with the same value would clash.
 */
private class StudentItemKeys(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

/**
 * Gives every student row the same null content type.
 */
private object StudentItemsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

/**
 * Both files are nullable and forwarded in order, so either may be null.
 */
private class SubmitTeacherSOS(private val viewModel: AppViewModel) : Function2<File?, File?, Unit> {
  override fun invoke(audioFile: File?, photoFile: File?) {
    viewModel.submitTeacherSOS(audioFile, photoFile)
  }
}

/**
 * Holds the Context so the opener can be passed around as a plain function of the URL.
 */
internal class TeacherSOSAttachmentOpener(
    private val context: Context,
) : (String) -> Unit {
    override fun invoke(url: String) {
        openTeacherSOSAttachment(context, url)
    }
}

/**
 * With TeacherSOSTicketNullKey as the mapper, every event row shares one null content type.
 */
class TeacherSOSTicketEventContentType(
    private val contentType: (TeacherSOSTicketEvent) -> Any?,
    private val items: List<TeacherSOSTicketEvent>,
) : (Int) -> Any? {
    /**
     * Maps a list position to that event's content type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/**
 * Renders one event row; the context is kept so attachment taps can start a viewer activity.
 */
class TeacherSOSTicketEventItemContent(
    private val items: List<TeacherSOSTicketEvent>,
    private val language: Language,
    private val context: Context,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val event = items[index]
        // Keyed on the context only, so the same opener is kept while the context is unchanged.
        val onAttachmentClick = remember(context) { TeacherSOSAttachmentOpener(context) }
        TeacherSOSTicketEventBubble(language, event, onAttachmentClick)
    }
}

class TeacherSOSTicketEventKey(
    private val key: (TeacherSOSTicketEvent) -> Any,
    private val items: List<TeacherSOSTicketEvent>,
) : (Int) -> Any {
    /**
     * Keys from the lambda must be unique across events, or the lazy list fails.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

/** Row of the SOS ticket list: reference, location, latest message, unread badge and status. */
class TeacherSOSTicketItemContent(
    private val items: List<TeacherSOSTicket>,
    private val onOpenTicket: (TeacherSOSTicket) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; the lazy list is expected to pass only indices below
        // its size.
        val ticket = items[index]
        // Keyed on the callback and the ticket, so the click lambda is reused across
        // recompositions and rebuilt only when either one changes.
        val onClick = remember(onOpenTicket, ticket) { { onOpenTicket(ticket) } }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(AppSurfaceSecondary, RoundedCornerShape(14.dp))
                .clickable(onClick = onClick)
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight makes the text column take the leftover width, leaving the badge and status
            // at their natural size on the right.
            Column(modifier = Modifier.weight(1f)) {
                // Falls back to a built reference when none is given, e.g. id 42 shows "SOS-42".
                Text(ticket.reference ?: "SOS-${ticket.id}", fontWeight = FontWeight.Bold)
                // Location falls back to room, then to an empty string, so the line is always
                // present.
                Text(ticket.location ?: ticket.room.orEmpty(), color = AppTextSecondary)
                // The preview line shows the latest event's body, else the ticket remark, else
                // nothing, cut to one line.
                Text(
                    ticket.latestEvent?.body ?: ticket.remark.orEmpty(),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = AppTextSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // A null unread count counts as zero; the badge shows only for one or more.
            if ((ticket.unreadCount ?: 0) > 0) {
                // The badge sits inside the Row, so TeacherSOSTicketUnreadBadge receives that
                // RowScope.
                Badge { TeacherSOSTicketUnreadBadge(ticket) }
            }
            Spacer(Modifier.width(8.dp))
            // Open tickets are highlighted in red; finished ones use the secondary text colour.
            Text(
                ticket.statusLabel ?: ticket.status.orEmpty(),
                color = if (ticket.status == "done") AppTextSecondary else Color(0xFFC62828),
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/** Default content type for lazy items: none. */
object TeacherSOSTicketNullKey : (Any?) -> Nothing? {
    /**
     * Ignores the item, so every item gets the same null type.
     */
    override fun invoke(item: Any?): Nothing? = null
}

/**
 * Built per student row and held with remember(student); it only opens the photo preview, it never
 * selects the student.
 */
private class TeacherSosPreviewAction(
    private val student: TeacherStudentOption,
    private val showStudentResults: MutableState<Boolean>,
    private val previewStudent: MutableState<TeacherStudentOption?>,
) : () -> Unit {
    override fun invoke() {
        // Does nothing when the photo URL does not resolve; the results are hidden only when a
        // preview opens.
        if (resolveTeacherPhotoUrl(student.photoUrl) != null) {
            showStudentResults.value = false
            previewStudent.value = student
        }
    }
}

/**
 * Built per room row; the step change lets the user skip the Next button after choosing a room.
 */
private class TeacherSosRoomSelectAction(
    private val onRoomSelected: (Int) -> Unit,
    private val room: TeacherSOSRoom,
    private val showRoomPicker: MutableState<Boolean>,
    private val step: MutableState<TeacherSOSStep>,
) : () -> Unit {
    /**
     * Reports only the room id, then closes the picker and advances the flow to EMERGENCY.
     */
    override fun invoke() {
        onRoomSelected(room.id)
        showRoomPicker.value = false
        step.value = TeacherSOSStep.EMERGENCY
    }
}

/**
 * Built per result row; every pick goes straight to DETAILS, skipping the Next button.
 */
private class TeacherSosStudentSelectAction(
    private val onStudentSelected: (TeacherStudentOption) -> Unit,
    private val student: TeacherStudentOption,
    private val showStudentResults: MutableState<Boolean>,
    private val step: MutableState<TeacherSOSStep>,
) : () -> Unit {
    /**
     * Reports the choice first, then hides the results and moves the flow to DETAILS.
     */
    override fun invoke() {
        onStudentSelected(student)
        showStudentResults.value = false
        step.value = TeacherSOSStep.DETAILS
    }
}

/**
 * Used with TicketItemsNullKey, so every ticket row shares a null content type.
 */
private class TicketItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/**
 * Keys are "ticket-<id>", so ticket ids must be unique within the list.
 */
private class TicketItemKeys(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

private object TicketItemsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

/**
 * Binds one ticket to an id callback; calling it passes that ticket's id to onOpenTicket.
 */
private class TicketOpenAction(
    private val onOpenTicket: (Int) -> Unit,
    private val ticket: TeacherSOSTicket,
) : () -> Unit {
    override fun invoke() {
        onOpenTicket(ticket.id)
    }
}

private class TicketUnreadBadge(
    private val ticket: TeacherSOSTicket,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The caller shows the badge only for a count above zero, so this prints a positive number
        // there.
        Text(ticket.unreadCount.toString())
    }
}

/**
 * Forwards the chosen Language as is; its type does not allow null.
 */
private class UpdateLanguage132(private val viewModel: AppViewModel) : Function1<Language, Unit> {
  override fun invoke(language: Language) {
    viewModel.updateLanguage(language)
  }
}

/**
 * The emergency type String is passed through untouched, empty text included.
 */
private class UpdateTeacherSOSEmergencyType(private val viewModel: AppViewModel) : Function1<String, Unit> {
  override fun invoke(emergencyType: String) {
    viewModel.updateTeacherSOSEmergencyType(emergencyType)
  }
}

/**
 * Forwards each String as given, including empty text, with no trimming here.
 */
private class UpdateTeacherSOSOtherLocation(private val viewModel: AppViewModel) : Function1<String, Unit> {
  override fun invoke(location: String) {
    viewModel.updateTeacherSOSOtherLocation(location)
  }
}

/**
 * Remark text goes straight to the view model, with no trimming here.
 */
private class UpdateTeacherSOSRemark(private val viewModel: AppViewModel) : Function1<String, Unit> {
  override fun invoke(remark: String) {
    viewModel.updateTeacherSOSRemark(remark)
  }
}

/**
 * The Int room value reaches the view model with no range check here.
 */
private class UpdateTeacherSOSRoom(private val viewModel: AppViewModel) : Function1<Int, Unit> {
  override fun invoke(roomId: Int) {
    viewModel.updateTeacherSOSRoom(roomId)
  }
}

/**
 * Forwards the query text; a separate no-argument callback runs searchTeacherSOSStudents.
 */
private class UpdateTeacherSOSSearchQuery(private val viewModel: AppViewModel) : Function1<String, Unit> {
  override fun invoke(query: String) {
    viewModel.updateTeacherSOSSearchQuery(query)
  }
}
