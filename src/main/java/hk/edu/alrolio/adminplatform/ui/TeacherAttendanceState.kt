/*
 * Holds the Compose-observable state for a teacher attendance screen and drives its loads and
 * saves through an AttendanceGateway. User actions (mode, date, period, slot or class changes)
 * reset the selections that depend on them, then launch refresh on the supplied scope. Refresh
 * fetches the summary and, when a class is open, the roster in parallel. A generation counter is
 * shared by loads and saves: actions that should invalidate older work bump it, and a load applies
 * its results only if the generation it captured still matches. Marks and bulk edits put
 * optimistic statuses in pending, which makes busy true and blocks navigation until the server
 * replies.
 */
package hk.edu.alrolio.adminplatform.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.LocalDate
import java.time.ZonedDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class TeacherAttendanceState(
    val token: String,
    private val scope: CoroutineScope,
    private val service: AttendanceGateway = AttendanceService(token),
    private val now: () -> ZonedDateTime = { ZonedDateTime.now(attendanceZone) },
) {
    // Captured once so the default date and period agree; the result is converted to
    // attendanceZone even if now() returns another zone.
    private val initialNow = now().withZoneSameInstant(attendanceZone)

    var mode by mutableStateOf("school")
        private set
    var selectedSlot by mutableStateOf<String?>(null)
        private set
    var date by mutableStateOf(initialNow.toLocalDate())
        private set
    // Hour 11 gives "AM"; hour 12 and later give "PM".
    var period by mutableStateOf(if (initialNow.hour >= 12) "PM" else "AM")
        private set
    // Cleared by any manual slot, date or period choice; updateAutomaticSelection only moves date
    // and period while this is true.
    var followsToday by mutableStateOf(true)
        private set
    var summary by mutableStateOf<AttendanceSummary?>(null)
        private set
    var roster by mutableStateOf<AttendanceRoster?>(null)
        private set
    var selectedClass by mutableStateOf<String?>(null)
        private set
    var selectedGroup by mutableStateOf<String?>(null)
        private set
    var filter by mutableStateOf("all")
    var loading by mutableStateOf(false)
        private set
    var saving by mutableStateOf(false)
        private set
    var issue by mutableStateOf<AttendanceIssue?>(null)
        private set
    // Maps record id to a status awaiting server confirmation. In ECA mode an empty string stands
    // for the cleared status and is sent as "PENDING". Any entry makes busy true.
    var pending by mutableStateOf<Map<Int, String>>(emptyMap())
        private set
    var refreshing by mutableStateOf(false)
        private set

    // Bumped whenever in-flight loads should no longer apply their results.
    private var generation = 0
    // Set when a single mark fails; read once that student's save loop ends, to choose a full
    // refresh over a summary-only refresh.
    private var needsRefresh = false

    val isECA: Boolean get() = mode == "eca"

    val usesPMGroups: Boolean get() = !isECA && period == "PM" && summary?.pmGroups != null

    val usesPeriodSevenGroups: Boolean get() = usesPMGroups && summary?.pmGrouping != "class"

    // Takes the PM group cards when PM groups apply, otherwise the classes. It then moves the ones
    // marked as the teacher's own for the current period to the front, keeping order. For example,
    // [A not mine, B mine] becomes [B, A].
    val units: List<AttendanceClass>
        get() {
            val source = if (usesPMGroups) summary?.pmGroups.orEmpty().map { it.card } else summary?.classes.orEmpty()
            val active = source.filter { it.periods[period]?.isMine == true }
            val inactive = source.filter { it.periods[period]?.isMine != true }
            return active + inactive
        }

    // Falls back to a label based on the roster's group kind when the selected code is not among
    // the current units.
    fun selectedTitle(english: Boolean): String =
        units.firstOrNull { it.code == selectedClass }?.displayTitle(english)
            ?: when (roster?.groupKind) {
                "library" -> if (english) "Library" else "圖書館"
                "unmapped" -> if (english) "Needs mapping" else "待對應"
                else -> roster?.groupLabel ?: selectedClass.orEmpty()
            }

    val editable: Boolean get() = roster?.session?.enabled == true && roster?.students?.isNotEmpty() == true
    val busy: Boolean get() = saving || pending.isNotEmpty()
    val canReview: Boolean get() = editable && roster?.session?.canReview == true && !busy && !loading

    fun status(student: AttendanceStudent): String = pending[student.id] ?: student.status
    // In ECA mode the statuses cycle "" → P → X → L → E → "". Any unknown status also goes to P.
    fun next(status: String): String = if (isECA) {
        when (status) { "E" -> ""; "L" -> "E"; "P" -> "X"; "X" -> "L"; else -> "P" }
    } else nextAttendanceStatus(status)

    // Only summary and mark calls go through this prefix; the roster call picks its endpoint
    // directly, and review always uses the plain path.
    private fun path(value: String): String = if (isECA) "eca/$value" else value

    fun changeMode(value: String) {
        if (busy || loading || value == mode) return
        mode = value
        selectedClass = null
        selectedGroup = null
        selectedSlot = null
        summary = null
        roster = null
        reload()
    }

    // Turns off following today even when the same slot is chosen again.
    fun chooseSlot(value: String) {
        if (busy || loading) return
        followsToday = false
        if (value == selectedSlot) return
        selectedSlot = value
        roster = null
        reload()
    }

    fun changeDate(value: LocalDate) {
        // Dates after today, taken from the current clock in attendanceZone, are ignored.
        if (busy || loading || value > now().withZoneSameInstant(attendanceZone).toLocalDate()) return
        followsToday = false
        if (value == date) return
        date = value; clearTimeSelection(); reload()
    }

    fun changePeriod(value: String) {
        if (busy || loading || value !in listOf("AM", "PM")) return
        followsToday = false
        if (value == period) return
        period = value; clearTimeSelection(); reload()
    }

    // In ECA mode the open activity is kept so it reloads for the new date or period. Bumping
    // generation discards in-flight loads. Setting loading shows the spinner before the launched
    // refresh starts.
    private fun clearTimeSelection() {
        if (!isECA) {
            selectedClass = null
            selectedGroup = null
        }
        generation += 1
        selectedSlot = null
        summary = null
        roster = null
        loading = true
        issue = null
    }

    // Returns true when the date or period was moved. For example, with yesterday PM selected and
    // the clock at 09:00 today, it sets today and AM and clears the selection. In ECA mode, a
    // period change on the same date keeps the selection.
    fun updateAutomaticSelection(): Boolean {
        if (!followsToday || busy) return false
        val current = now().withZoneSameInstant(attendanceZone)
        val nextPeriod = if (current.hour >= 12) "PM" else "AM"
        val sameDate = date == current.toLocalDate()
        if (sameDate && period == nextPeriod) return false
        date = current.toLocalDate()
        period = nextPeriod
        if (!sameDate || !isECA) clearTimeSelection()
        return true
    }

    suspend fun refreshFollowingToday(clearError: Boolean = true) {
        // The return value is ignored here; the refresh below always runs.
        updateAutomaticSelection()
        refresh(clearError)
    }

    fun returnToToday() {
        if (busy || loading) return
        followsToday = true
        updateAutomaticSelection()
        // Dropping the ECA slot and roster lets refresh fall back to the day's default slot.
        if (isECA) {
            selectedSlot = null
            roster = null
        }
        reload()
    }

    fun openClass(value: String) {
        if (busy || loading) return
        selectedClass = value
        // With PM groups the opened code also acts as the group id, so the roster query asks by
        // group.
        selectedGroup = if (usesPMGroups) value else null
        selectedSlot = null
        roster = null
        filter = "all"
        scope.launch { refresh() }
    }

    // Allowed while loading. The generation bump stops the old refresh from applying results or
    // clearing flags, so loading is reset here.
    fun close() {
        if (busy) return
        generation += 1
        selectedClass = null
        selectedGroup = null
        roster = null
        issue = null
        loading = false
        scope.launch { refresh() }
    }

    fun reload() { scope.launch { refresh() } }

    suspend fun refresh(clearError: Boolean = true) {
        if (busy) return
        // Claims a new generation; any earlier refresh still running will drop its results.
        val currentGeneration = generation + 1; generation = currentGeneration
        val requestedDate = date.toString()
        val requestedClass = selectedClass
        val requestedPeriod = period
        val requestedSlot = selectedSlot
        val eca = isECA
        val originalGroup = selectedGroup
        val loadRoster = requestedClass != null
        // Because && binds tighter than ||, the spinner shows only when there is no summary, or a
        // roster is wanted but none is loaded. Otherwise only refreshing is set.
        loading = summary == null || loadRoster && roster == null
        refreshing = true
        if (clearError) issue = null
        try {
            // If either request fails, coroutineScope cancels the other and rethrows into the
            // catch below.
            val (nextSummary, nextRoster) = coroutineScope {
                val summaryResult = async {
                    service.request(
                        path("summary/"),
                        AttendanceSummary::class.java,
                        query = mapOf("date" to requestedDate),
                    )
                }
                val rosterResult = requestedClass?.let { classId ->
                    async {
                        val selectionQuery = mapOf(
                            "date" to requestedDate,
                            "session" to requestedPeriod,
                            if (originalGroup == null) "class" to classId else "group" to originalGroup,
                        )
                        val endpoint = if (eca) "eca/roster/" else "roster/"
                        val loaded = service.request(
                            endpoint,
                            AttendanceRoster::class.java,
                            query = selectionQuery + (requestedSlot?.let { mapOf("slot" to it) }.orEmpty()),
                        )
                        // Without an explicit slot, ECA rosters reload on the default slot for the day.
                        val preferredSlot = if (eca && requestedSlot == null)
                            attendanceDefaultSlot(loaded.slots.orEmpty(), requestedDate)
                        else null
                        // The second request is skipped when the default slot is already the
                        // loaded one, or a newer action or a save has started.
                        if (preferredSlot == null || preferredSlot == loaded.selectedSlot
                            || currentGeneration != generation || busy
                        ) loaded
                        else service.request(
                            endpoint,
                            AttendanceRoster::class.java,
                            query = selectionQuery + mapOf("slot" to preferredSlot),
                        )
                    }
                }
                summaryResult.await() to rosterResult?.await()
            }
            // Results are dropped if a newer action bumped generation or a save began during the
            // requests.
            if (currentGeneration != generation || busy) return
            summary = nextSummary
            roster = nextRoster
            selectedSlot = nextRoster?.selectedSlot
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (currentGeneration == generation) issue = (error as? AttendanceException)?.issue ?: AttendanceIssue.CONNECTION
        } finally {
            // Only the current refresh clears the flags, so a newer one keeps its own loading and
            // refreshing state.
            if (currentGeneration == generation) {
                loading = false; refreshing = false
            }
        }
    }

    // Uses the current generation without bumping it. It ignores failures and leaves loading and
    // refreshing untouched.
    private suspend fun refreshSummary() {
        if (busy) return
        val currentGeneration = generation
        val requestedDate = date.toString()
        val next = try {
            service.request(
                path("summary/"),
                AttendanceSummary::class.java,
                query = mapOf("date" to requestedDate),
            )
        } catch (error: CancellationException) { throw error } catch (error: Exception) { return }
        if (currentGeneration == generation && !busy) summary = next
    }

    fun mark(student: AttendanceStudent) {
        if (!editable || saving || loading) return
        val targetId = roster?.students?.find { it.id == student.id }?.id ?: return
        val wasQueued = pending.containsKey(targetId)
        // The next status is computed from the displayed one, queued value included. Tapping a
        // student queued as P therefore queues X.
        pending = pending + (targetId to next(status(requireNotNull(roster?.students).first { it.id == targetId })))
        // Only the first tap starts the save loop; later taps just replace the queued value, which
        // the loop picks up.
        if (wasQueued) return
        // Bumping generation stops in-flight refreshes from overwriting the optimistic status.
        generation += 1; refreshing = false; issue = null
        scope.launch {
            try {
                // Keep saving until the latest queued status for this student has been sent.
                while (true) {
                    val wanted = pending[targetId] ?: break
                    val currentRoster = roster ?: break
                    // Re-read on each pass so the version and expected status come from the roster
                    // as updated by accept after the previous save.
                    var current = currentRoster.students.orEmpty().find { it.id == targetId } ?: break
                    val result = service.request(
                        path("mark/"),
                        AttendanceMark::class.java,
                        body = mapOf(
                            "record_id" to targetId,
                            "version" to current.version,
                            "status" to if (isECA && wanted.isEmpty()) "PENDING" else wanted,
                            "expected_status" to current.status,
                        ) + selection(),
                    )
                    accept(result.student)
                    // Stops when no newer tap arrived during the request; otherwise it loops to
                    // send the latest value.
                    if (pending[targetId] == wanted) break
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                issue = (error as? AttendanceException)?.issue ?: AttendanceIssue.CONNECTION
                needsRefresh = true
            } finally {
                pending = pending - targetId
            }
            // While another student's save or a bulk save is running, the refresh is skipped; a
            // later finishing save does it. needsRefresh is shared, so a failure for one student
            // triggers the full refresh at that point.
            if (busy) return@launch
            if (needsRefresh) {
                needsRefresh = false
                refresh(clearError = false)
            } else refreshSummary()
        }
    }

    // Replaces the roster entry with the same id by the server's copy; does nothing when there is
    // no roster.
    private fun accept(student: AttendanceStudent) {
        roster = roster?.copy(students = roster!!.students.map {
            if (it.id == student.id) student else it
        })
    }

    fun bulk(status: String) {
        if (!editable || busy || loading) return
        // "AUTO" targets only students whose status was set by hand; other statuses target every
        // student.
        val targets = roster!!.students.orEmpty().filterNot { status == "AUTO" && !it.manual }
        val records = targets.map {
            mapOf("id" to it.id, "version" to it.version, "expected_status" to it.status)
        }
        if (records.isEmpty()) return
        saving = true; issue = null
        generation += 1; refreshing = false
        // Shows the predicted outcome: for "AUTO", a student with automaticStatus "P" shows P, or
        // keeps their current status if none; "PENDING" shows as empty.
        pending = targets.associate {
            it.id to when (status) {
                "AUTO" -> it.automaticStatus ?: it.status
                "PENDING" -> ""
                else -> status
            }
        }
        scope.launch {
            var reload = false
            try {
                val result = service.request(
                    path("mark-bulk/"),
                    AttendanceBulk::class.java,
                    body = selection() + mapOf("status" to status, "records" to records),
                )
                result.students.orEmpty().forEach(::accept)
            } catch (error: CancellationException) { throw error } catch (error: Exception) {
                issue = (error as? AttendanceException)?.issue ?: AttendanceIssue.CONNECTION
                reload = true
            } finally {
                // Clearing pending and saving together ends busy before the follow-up refresh
                // below.
                pending = emptyMap(); saving = false
            }
            // A failure reloads everything without clearing the reported issue; success only
            // refreshes the summary counts.
            if (reload) refresh(clearError = false) else refreshSummary()
        }
    }

    fun review() {
        // Not offered in ECA mode. It requires an editable session that allows review and no load
        // or save in progress.
        if (isECA || !canReview) return
        saving = true; issue = null
        generation += 1; refreshing = false
        scope.launch {
            try {
                val result = service.request(
                    "review/",
                    AttendanceReviewed::class.java,
                    body = selection(),
                )
                // Only the review field is replaced; student records stay as loaded.
                roster = roster?.copy(review = result.review)
            } catch (error: CancellationException) { throw error } catch (error: Exception) {
                issue = (error as? AttendanceException)?.issue ?: AttendanceIssue.CONNECTION
            } finally {
                saving = false
            }
            refreshSummary()
        }
    }

    // Uses the same class-or-group rule as the roster query, and sends an empty slot when none is
    // selected.
    private fun selection(): Map<String, Any> = mapOf(
        "date" to date.toString(),
        "session" to period,
        if (selectedGroup == null) "class" to selectedClass.orEmpty() else "group" to selectedGroup!!,
        "slot" to selectedSlot.orEmpty(),
    )
}
