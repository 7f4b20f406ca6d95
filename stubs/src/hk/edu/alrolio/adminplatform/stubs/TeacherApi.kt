// Stand-in for the school API's teacher part (not part of the app): me and logout, lookups,
// conduct records (list, create in bulk, delete or ask to delete), approvals and delete requests,
// my class and a student's profile, summons, and SOS tickets (the office's side is /_office/...).
package hk.edu.alrolio.adminplatform.stubs

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

internal class Batch(
    val key: String, val teacher: Int, val students: List<Int>, val date: LocalDate, val timeslot: String,
    val meeting: String, val venue: String, val venueOther: String, val message: String, val created: ZonedDateTime,
)
internal class CustomGroup(val id: Int, val name: String, val owner: Int, val shared: Boolean, val students: List<Int>)
internal class Room(val id: Int, val code: String, val name: String, val type: String, val floor: String, val capacity: Int, val classcode: String? = null)
internal class Ticket(
    val id: Int, val reference: String, val teacher: Int, val type: String, val room: Int?, val location: String, val student: Int?,
    val remark: String, val created: ZonedDateTime, var last: ZonedDateTime, var status: String = "open",
    var acknowledged: ZonedDateTime? = null, var settled: ZonedDateTime? = null, var resolution: String = "", var readMarker: Int = 0,
)
internal class SosEvent(
    val id: Int, val ticket: Int, val type: String, val office: Boolean, val actor: String, val body: String, val photo: String?,
    val audio: String?, val from: String?, val to: String?, val at: ZonedDateTime, val clientId: String? = null,
)

internal fun School.teacherJson(t: Teacher) = obj(
    "id" to t.id, "name" to t.name, "cname" to t.cname, "email" to t.email, "websams_name" to t.websams,
    "staff_code" to t.code, "display_name" to t.name,
)

internal fun School.classesOf(t: Teacher) = classes.filter { it.value.first == t.code || it.value.second == t.code }

internal fun School.permissions(t: Teacher) = obj(
    "form_levels" to t.formLevels, "is_special_approver" to t.specialApprover, "is_record_admin" to t.recordAdmin,
    "can_approve" to t.canApprove, "can_review_delete_requests" to (t.recordAdmin || t.specialApprover),
    "has_my_classes" to classesOf(t).isNotEmpty(), "can_manage_assignment_board" to t.board, "can_manage_s1_assignment_board" to t.s1Board,
)

internal fun School.studentBrief(s: Student) = obj(
    "student_number" to s.number, "classcode" to s.classcode, "no" to s.no.toString(), "ename" to s.ename, "cname" to s.cname, "photo_url" to s.apiPhotoPath,
)

internal fun School.studentOption(s: Student): Map<String, Any?> {
    val absences = generateSequence(today()) { it.minusDays(1) }.take(30).filter { day(it).school && status(attendance(s, it, "AM")) == "X" }
    return studentBrief(s) + obj(
        "value" to s.id, "id" to s.id, "label" to s.label, "is_absent_today" to (absences.firstOrNull() == today()),
        "is_sen_case" to s.sen, "absence_dates" to absences.map { it.toString() }.toList(),
    )
}

/** (can delete, deleting needs a reviewed request) for this viewer. */
private fun School.canDelete(t: Teacher, r: Rec) = when {
    t.recordAdmin || t.specialApprover -> true to false
    r.by != t.id -> false to false
    else -> true to (r.status == "approved")
}

private fun School.canApproveFor(t: Teacher, r: Rec) = t.specialApprover || student(r.student).form in t.formLevels

internal fun School.recordRow(r: Rec, viewer: Teacher, english: Boolean): Map<String, Any?> {
    val m = misconduct(r.misconduct)
    val (can, needs) = canDelete(viewer, r)
    return obj(
        "id" to r.id, "incident_date" to r.incident.toString(), "created_at" to iso(r.created), "student" to studentBrief(student(r.student)),
        "misconduct" to obj(
            "id" to m.id, "display" to if (english) "${m.category} · ${m.name}" else "${m.categoryZh} · ${m.nameZh}", "name" to m.name,
            "name_zh" to m.nameZh, "category" to m.category, "category_zh" to m.categoryZh, "type_name" to m.type,
        ),
        "consequence" to r.consequence, "points_delta" to r.points,
        "display_adjustment" to if (r.consequence == "W") (if (english) "Warning" else "警告") else r.points.toString(),
        "status" to r.status, "remarks" to r.remarks, "recorded_by" to teacher(r.by).websams,
        "approved_by" to r.approvedBy?.let { teacher(it).websams }, "approved_at" to iso(r.approvedAt), "approval_note" to r.note,
        "can_delete" to can, "delete_requires_approval" to needs,
        "delete_request_pending" to deleteRequests.any { it.record == r.id && it.status == "pending" },
    )
}

private fun School.deleteRequestJson(d: DeleteRequest, viewer: Teacher, english: Boolean) = obj(
    "id" to d.id, "status" to d.status, "request_note" to d.note, "created_at" to iso(d.at),
    "requested_by" to obj("id" to d.by, "name" to teacher(d.by).name), "record" to recordRow(records.first { it.id == d.record }, viewer, english),
)

internal fun School.summonCutoff(slot: String, date: LocalDate): LocalTime? =
    SUMMON_TIMESLOTS.firstOrNull { it.first == slot }?.let { if (day(date).half) it.third.second else it.third.first }?.let(LocalTime::parse)

private fun School.batchJson(b: Batch, english: Boolean): Map<String, Any?> {
    val cutoff = summonCutoff(b.timeslot, b.date)
    val sent = b.date < today() || b.date == today() && (cutoff == null || now().toLocalTime() > cutoff)
    val venue = SUMMON_VENUES.firstOrNull { it.first == b.venue }
    return obj(
        "batch_id" to b.key, "date" to b.date.toString(), "timeslot" to b.timeslot,
        "timeslot_label" to SUMMON_TIMESLOTS.first { it.first == b.timeslot }.second, "meeting_time" to b.meeting, "venue" to b.venue,
        "venue_display" to if (b.venue == "other") b.venueOther else venue?.second, "message" to b.message,
        "status" to if (sent) "sent" else "scheduled", "status_display" to if (sent) (if (english) "Sent" else "已發出") else (if (english) "Scheduled" else "已排程"),
        "student_count" to b.students.size, "students" to b.students.map { student(it) }.map { studentBrief(it) + ("id" to it.id) },
        "created_at" to iso(b.created),
    )
}

internal fun School.ticketJson(t: Ticket, withEvents: Boolean): Map<String, Any?> {
    val events = sosEvents.filter { it.ticket == t.id }
    val room = rooms.firstOrNull { it.id == t.room }
    val type = EMERGENCY_TYPES.first { it[0] == t.type }
    return obj(
        "id" to t.id, "reference" to t.reference, "status" to t.status, "status_label" to SOS_STATUS[t.status], "teacher" to teacher(t.teacher).name,
        "emergency_type" to t.type, "emergency_label_en" to type[1], "emergency_label_zh" to type[2],
        "room" to room?.let { "${it.code} ${it.name}" }, "location" to (room?.name ?: t.location), "class_code" to room?.classcode,
        "missing_student" to t.student?.let { student(it).label }, "remark" to t.remark,
        "original_photo_url" to events.first().photo, "original_audio_url" to events.first().audio,
        "created_at" to iso(t.created), "last_activity_at" to iso(t.last), "acknowledged_at" to iso(t.acknowledged),
        "settled_at" to iso(t.settled), "resolution_note" to t.resolution.ifEmpty { null }, "latest_event" to eventJson(events.last()),
        "unread_count" to events.count { it.office && it.id > t.readMarker }, "can_reopen" to canReopen(t),
        "events" to if (withEvents) events.map(::eventJson) else null,
    )
}

internal fun School.canReopen(t: Ticket) = t.status == "done" && t.settled?.plusDays(7)?.isAfter(now()) == true

internal fun eventJson(e: SosEvent) = obj(
    "id" to e.id, "type" to e.type, "actor" to obj("type" to if (e.office) "office" else "teacher", "name" to e.actor), "body" to e.body,
    "photo_url" to e.photo, "audio_url" to e.audio, "from_status" to e.from, "to_status" to e.to, "to_status_label" to e.to?.let { SOS_STATUS[it] },
    "created_at" to iso(e.at),
)

/** Stores an uploaded file and gives its address on this server. */
internal fun School.keep(c: Call, part: Part?): String? = part?.takeIf { it.bytes.isNotEmpty() }?.let { token(12).also { key -> files[key] = it } }
    ?.let { "${c.base}media/files/$it" }

internal fun School.sosEvent(t: Ticket, type: String, office: Boolean, actor: String, body: String, to: String? = null,
                             photo: String? = null, audio: String? = null, clientId: String? = null): SosEvent {
    val e = SosEvent(nextId(), t.id, type, office, actor, body, photo, audio, t.status.takeIf { to != null }, to, now(), clientId)
    sosEvents += e
    to?.let { t.status = it }
    t.last = e.at
    if (office) push({ it.role == "teacher" && it.subject == t.teacher }, "sos_ticket_update", "SOS ${t.reference}", body.ifEmpty { SOS_STATUS[t.status]!! }, mapOf("ticket_id" to t.id.toString()))
    return e
}

internal fun Router.teacherApi(school: School) = with(school) {
    get("/erecord/api/v1/teacher/me/") { c -> teacherOf(c).let { obj("ok" to true, "teacher" to teacherJson(it), "permissions" to permissions(it)) } }

    post("/erecord/api/v1/teacher/auth/logout/") { c ->
        auth(c, "teacher").revoked = true
        obj("ok" to true)
    }

    get("/erecord/api/v1/teacher/lookups/teaching-groups/") { c ->
        obj("ok" to true, "results" to teachingGroups(teacherOf(c)).map { (cls, subject) ->
            val name = SUBJECTS.getValue(subject).first
            obj(
                "subject_name" to "$cls $name", "student_count" to students.count { it.classcode == cls }, "label" to "$cls $name",
                "group_key" to "$cls-$subject", "display_name" to "$name ($cls)",
            )
        })
    }

    get("/erecord/api/v1/teacher/lookups/misconduct-map/") { c ->
        teacherOf(c)
        obj("ok" to true, "results" to misconducts.map { m ->
            obj(
                "id" to m.id, "type_name" to m.type, "type_name_zh" to m.typeZh, "category" to m.category, "category_zh" to m.categoryZh,
                "misconduct_name" to m.name, "misconduct_name_zh" to m.nameZh,
                "min_consequence" to if (m.minPoints == 0) "W" else m.minPoints.toString(), "max_consequence" to if (m.maxPoints == 0) "W" else m.maxPoints.toString(),
                "default_consequence" to (m.defaultPoints?.toString() ?: "W"), "min_points" to m.minPoints, "max_points" to m.maxPoints,
                "default_points" to m.defaultPoints, "requires_approval" to m.approval, "remarks_required" to m.remarks,
                "is_quick_select" to (m.quickOrder != null), "quick_select_order" to m.quickOrder, "record_as_count" to m.asCount,
            )
        })
    }

    get("/erecord/api/v1/teacher/lookups/group-students/") { c ->
        val key = c.q("subject_name")?.trim().orEmpty()
        val group = teachingGroups(teacherOf(c)).firstOrNull { (cls, subject) -> key == "$cls ${SUBJECTS.getValue(subject).first}" || key == "$cls-$subject" }
            ?: throw Fail(404, "Teaching group not found.")
        obj("ok" to true, "results" to students.filter { it.classcode == group.first }.sortedBy { it.no }.map { studentOption(it) })
    }

    get("/erecord/api/v1/teacher/lookups/students/autocomplete/") { c ->
        teacherOf(c)
        val q = c.q("q")?.trim()?.lowercase().orEmpty()
        val found = if (q.length < 2) emptyList() else students.filter { s ->
            listOf(s.ename.lowercase(), s.cname, s.number, s.classcode.lowercase(), "${s.classcode}${"%02d".format(s.no)}".lowercase()).any { q in it }
        }
        obj("ok" to true, "results" to found.map { studentOption(it) })
    }

    get("/erecord/api/v1/teacher/records/") { c ->
        val t = teacherOf(c)
        val q = c.q("q")?.trim()?.lowercase().orEmpty()
        val status = c.q("status")?.trim()?.lowercase().orEmpty()
        val list = records.filter { r ->
            val s = student(r.student)
            r.status != "deleted" && (status.isEmpty() || r.status == status) && (c.q("mine") != "1" || r.by == t.id) &&
                (q.isEmpty() || listOf(s.ename.lowercase(), s.cname, s.number, s.classcode.lowercase()).any { q in it })
        }.sortedByDescending { it.id }
        paged(c, list, 20, "records") { recordRow(it, t, c.english) }
    }

    post("/erecord/api/v1/teacher/records/create-bulk/") { c ->
        val t = teacherOf(c)
        val ids = c.json.ints("student_ids").distinct()
        if (ids.isEmpty()) throw Fail(400, "Please select at least one student.")
        val m = misconducts.firstOrNull { it.id == c.json.int("misconduct_id") } ?: throw Fail(400, "Unknown conduct item.")
        val token = c.need("consequence").uppercase()
        val points = if (token == "W") 0.takeIf { m.minPoints == 0 || m.asCount } else token.toIntOrNull()?.takeIf { it in m.minPoints..m.maxPoints && !m.asCount }
        points ?: throw Fail(400, "The consequence must be " + if (m.asCount || m.maxPoints == 0) "W." else "between ${m.minPoints} and ${m.maxPoints} points.")
        val date = parseDate(c.arg("incident_date"), "incident_date")
        if (date > today()) throw Fail(400, "The incident date cannot be in the future.")
        val remarks = c.arg("remarks")?.trim().orEmpty()
        if (m.remarks && remarks.isEmpty()) throw Fail(400, "Remarks are required for ${m.name}.")
        val errors = mutableListOf<String>()
        val made = ids.mapNotNull { id ->
            val s = students.firstOrNull { it.id == id } ?: return@mapNotNull null.also { errors += "Student $id was not found." }
            Rec(nextId(), s.id, m.id, token, -points, date, now(), remarks, t.id, if (m.approval) "pending" else "approved", approvedAt = if (m.approval) null else now())
        }
        records += made
        made.filter { it.status == "approved" }.forEach(::newRecordPush)
        obj("ok" to made.isNotEmpty(), "created" to made.size, "pending_approval" to made.count { it.status == "pending" },
            "auto_approved" to made.count { it.status == "approved" }, "errors" to errors)
    }

    post("/erecord/api/v1/teacher/records/{x}/delete/") { c ->
        val t = teacherOf(c)
        val r = records.firstOrNull { it.id.toString() == c.groups[0] && it.status != "deleted" } ?: throw Fail(404, "Record not found.")
        val (can, needs) = canDelete(t, r)
        if (!can) throw Fail(403, "You can only delete records that you recorded.")
        if (!needs) {
            r.status = "deleted"
            return@post obj("ok" to true, "mode" to "deleted", "already_pending" to false, "record_id" to r.id, "delete_request_id" to null, "message" to "Record deleted.")
        }
        val pending = deleteRequests.firstOrNull { it.record == r.id && it.status == "pending" }
        val request = pending ?: DeleteRequest(nextId(), r.id, t.id, c.arg("delete_note").orEmpty(), now()).also { deleteRequests += it }
        obj(
            "ok" to true, "mode" to "delete_requested", "already_pending" to (pending != null), "record_id" to r.id,
            "delete_request_id" to request.id, "message" to "The delete request was sent for review.",
        )
    }

    get("/erecord/api/v1/teacher/approvals/pending/") { c ->
        val t = teacherOf(c)
        val reviews = t.recordAdmin || t.specialApprover
        if (!t.canApprove && !reviews) throw Fail(403, "You cannot approve records.")
        val pending = records.filter { it.status == "pending" && canApproveFor(t, it) }.sortedByDescending { it.id }
        paged(c, pending, 30, "records") { recordRow(it, t, c.english) }.apply {
            put("delete_requests", if (reviews) deleteRequests.filter { it.status == "pending" }.map { deleteRequestJson(it, t, c.english) } else emptyList())
            put("permissions", permissions(t))
        }
    }

    fun decide(c: Call, approve: Boolean, id: Int, t: Teacher): Boolean {
        val r = records.firstOrNull { it.id == id } ?: throw Fail(404, "Record not found.")
        if (!canApproveFor(t, r)) throw Fail(403, "You cannot approve records of this form.")
        if (r.status != "pending") throw Fail(400, "This record is not waiting for approval.")
        r.status = if (approve) "approved" else "rejected"
        r.approvedBy = t.id; r.approvedAt = now(); r.note = c.arg("approval_note").orEmpty()
        if (approve) newRecordPush(r)
        return true
    }
    for (action in listOf("approve", "reject")) post("/erecord/api/v1/teacher/approvals/{x}/$action/") { c ->
        val id = c.groups[0].toIntOrNull() ?: throw Fail(404, "Record not found.")
        decide(c, action == "approve", id, teacherOf(c))
        obj("ok" to true, "status" to if (action == "approve") "approved" else "rejected", "record_id" to id)
    }

    post("/erecord/api/v1/teacher/approvals/approve-bulk/") { c ->
        val t = teacherOf(c)
        val ids = c.json.ints("record_ids").distinct()
        val approved = ids.count { id -> records.any { it.id == id && it.status == "pending" && canApproveFor(t, it) } && decide(c, true, id, t) }
        obj("ok" to true, "approved" to approved, "skipped" to ids.size - approved)
    }

    for (action in listOf("approve", "reject")) post("/erecord/api/v1/teacher/delete-requests/{x}/$action/") { c ->
        val t = teacherOf(c)
        if (!t.recordAdmin && !t.specialApprover) throw Fail(403, "You cannot review delete requests.")
        val d = deleteRequests.firstOrNull { it.id.toString() == c.groups[0] } ?: throw Fail(404, "Delete request not found.")
        if (d.status != "pending") throw Fail(400, "This delete request was already reviewed.")
        d.status = if (action == "approve") "approved" else "rejected"
        if (action == "approve") records.first { it.id == d.record }.status = "deleted"
        obj("ok" to true, "status" to d.status, "delete_request_id" to d.id, "record_id" to d.record)
    }

    get("/erecord/api/v1/teacher/my-class/") { c ->
        val t = teacherOf(c)
        val mine = classesOf(t)
        if (mine.isEmpty()) throw Fail(403, "You have no class.")
        val name = c.q("class")?.trim()?.takeIf { it.isNotEmpty() } ?: mine.keys.first()
        if (name !in mine) throw Fail(404, "Class $name is not one of your classes.")
        val option = { cls: String ->
            obj("id" to classes.keys.indexOf(cls) + 1, "class_name" to cls,
                "role_label" to if (mine[cls]!!.first == t.code) c.tr("Class teacher", "班主任") else c.tr("Supporting teacher", "副班主任"))
        }
        val range = termRange("current")
        val list = students.filter { it.classcode == name }.sortedBy { it.no }
        obj(
            "ok" to true, "academic_year" to yearName(yearOf(today())), "classes" to mine.keys.map(option), "selected_class" to option(name),
            "student_count" to list.size,
            "students" to list.map { s ->
                val mark = mark(s, range)
                obj(
                    "id" to s.id, "student" to studentBrief(s), "current_mark" to mark,
                    "mark_direction" to when { mark < 100 -> "down"; mark > 100 -> "up"; else -> "flat" },
                    "latest_record" to records.filter { it.student == s.id && it.status == "approved" }.maxByOrNull { it.id }?.let { recordRow(it, t, c.english) },
                )
            },
        )
    }

    get("/erecord/api/v1/teacher/students/{x}/profile/") { c ->
        teacherOf(c)
        studentPage(studentByNumber(java.net.URLDecoder.decode(c.groups[0], "UTF-8")) ?: throw Fail(404, "Student not found."), c)
    }

    // ---- Summons ----

    get("/erecord/api/v1/teacher/summons/options/") { c ->
        val t = teacherOf(c)
        val half = day(today()).half
        obj(
            "ok" to true, "today" to today().toString(), "half_day_mode" to half,
            "school_days" to schoolDays(today(), 10).map { obj("date" to it.toString(), "cycle_day" to day(it).cycle.toString(), "is_half_day" to day(it).half) },
            "timeslots" to SUMMON_TIMESLOTS.map { (code, label, cut) ->
                val todayCut = summonCutoff(code, today())
                obj(
                    "code" to code, "label" to label, "cutoff_normal" to cut.first, "cutoff_half_day" to cut.second,
                    "available_today" to (day(today()).school && todayCut != null && now().toLocalTime() < todayCut), "available_half_day" to (cut.second != null),
                )
            },
            "meeting_times" to SUMMON_MEETING_TIMES.map { obj("value" to it.first, "label" to it.second) },
            "venues" to SUMMON_VENUES.map { obj("value" to it.first, "label" to it.second) },
            "message_templates" to SUMMON_TEMPLATES,
            "custom_student_groups" to customGroups.filter { it.owner == t.id || it.shared }.map {
                obj("id" to it.id, "name" to it.name, "visibility" to if (it.shared) "shared" else "private", "student_count" to it.students.size, "is_owner" to (it.owner == t.id))
            },
        )
    }

    get("/erecord/api/v1/teacher/summons/") { c ->
        val t = teacherOf(c)
        val mine = batches.filter { it.teacher == t.id }.sortedByDescending { it.created }
        obj("ok" to true, "count" to mine.size, "results" to mine.map { batchJson(it, c.english) })
    }

    get("/erecord/api/v1/teacher/summons/groups/{x}/students/") { c ->
        val t = teacherOf(c)
        val group = customGroups.firstOrNull { it.id.toString() == c.groups[0] && (it.owner == t.id || it.shared) } ?: throw Fail(404, "Group not found.")
        obj("ok" to true, "results" to group.students.map { studentOption(student(it)) })
    }

    post("/erecord/api/v1/teacher/summons/") { c ->
        val t = teacherOf(c)
        val key = (c.header("Idempotency-Key") ?: c.arg("batch_id"))?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw Fail(400, "Missing Idempotency-Key.")
        batches.firstOrNull { it.key == key && it.teacher == t.id }?.let { return@post obj("ok" to true, "duplicate" to true, "batch" to batchJson(it, c.english)) }
        val ids = c.json.ints("student_ids").distinct()
        if (ids.isEmpty() || ids.any { id -> students.none { it.id == id } }) throw Fail(400, "Please choose students on the school's list.")
        val date = parseDate(c.arg("date"))
        if (date < today() || !day(date).school) throw Fail(400, "Please choose a school day from today on.")
        val slot = c.need("timeslot")
        if (SUMMON_TIMESLOTS.none { it.first == slot }) throw Fail(400, "Unknown timeslot.")
        val cutoff = summonCutoff(slot, date) ?: throw Fail(400, "This timeslot is not available on half days.")
        if (date == today() && now().toLocalTime() >= cutoff) throw Fail(400, "It is too late to summon for this timeslot today.")
        val meeting = c.arg("meeting_time").orEmpty()
        val meetingOther = c.arg("other_meeting_time").orEmpty().trim()
        if (SUMMON_MEETING_TIMES.none { it.first == meeting }) throw Fail(400, "Please choose a meeting time.")
        if (meeting == "Other" && meetingOther.isEmpty()) throw Fail(400, "Please enter the meeting time.")
        val venue = c.arg("venue").orEmpty()
        val venueOther = c.arg("other_venue").orEmpty().trim()
        if (SUMMON_VENUES.none { it.first == venue }) throw Fail(400, "Please choose a venue.")
        if (venue == "other" && venueOther.isEmpty()) throw Fail(400, "Please enter the venue.")
        val message = c.arg("message").orEmpty().trim()
        if (message.isEmpty()) throw Fail(400, "Please enter a message.")
        val meetingText = if (meeting == "Other") meetingOther else SUMMON_MEETING_TIMES.first { it.first == meeting }.second
        val batch = Batch(key, t.id, ids, date, slot, meetingText, venue, venueOther, message, now())
        batches += batch
        obj("ok" to true, "duplicate" to false, "batch" to batchJson(batch, c.english))
    }

    // ---- SOS ----

    get("/erecord/api/v1/teacher/sos/options/") { c ->
        teacherOf(c)
        obj(
            "ok" to true, "academic_year" to yearName(yearOf(today())), "recipient" to "General Office",
            "rooms" to rooms.map {
                obj(
                    "id" to it.id, "room_code" to it.code, "display_name" to it.name, "label" to "${it.code} ${it.name}",
                    "default_class_code" to it.classcode, "building" to "Main Building", "floor" to it.floor, "room_type" to it.type,
                    "room_type_label" to it.type.replaceFirstChar(Char::uppercase), "capacity" to it.capacity,
                )
            },
            "emergency_types" to EMERGENCY_TYPES.map { obj("key" to it[0], "label_en" to it[1], "label_zh" to it[2], "icon" to it[3]) },
        )
    }

    post("/erecord/api/v1/teacher/sos/") { c ->
        val t = teacherOf(c)
        val type = c.need("emergency_type")
        if (EMERGENCY_TYPES.none { it[0] == type }) throw Fail(400, "Unknown emergency type.")
        val roomId = c.arg("room_id")?.trim()?.ifEmpty { null }?.let { id -> rooms.firstOrNull { it.id.toString() == id } ?: throw Fail(400, "Unknown room.") }
        val other = c.arg("other_location")?.trim().orEmpty()
        if ((roomId == null) == other.isEmpty()) throw Fail(400, "Please choose a room or describe the location.")
        val missing = c.arg("student_id")?.trim()?.ifEmpty { null }?.let { id -> students.firstOrNull { it.id.toString() == id } ?: throw Fail(400, "Unknown student.") }
        if (type == "student_missing" && missing == null) throw Fail(400, "Please choose the missing student.")
        val stamp = today().format(DateTimeFormatter.BASIC_ISO_DATE)
        val ticket = Ticket(nextId(), "SOS-$stamp-${tickets.count { it.reference.startsWith("SOS-$stamp") } + 1}", t.id, type, roomId?.id,
            other, missing?.id, c.arg("remark")?.trim().orEmpty(), now(), now())
        tickets += ticket
        sosEvent(ticket, "created", false, t.name, ticket.remark, photo = keep(c, c.parts["photo_attachment"]), audio = keep(c, c.parts["audio_attachment"]))
        obj(
            "ok" to true, "sos_id" to ticket.id, "message" to c.tr("Your SOS has been sent to the General Office.", "求助已送交校務處。"),
            "recipient" to "General Office", "submitted_at" to iso(ticket.created), "delivery_warning" to null, "ticket" to ticketJson(ticket, true),
        )
    }

    fun own(c: Call): Ticket {
        val t = teacherOf(c)
        return tickets.firstOrNull { it.id.toString() == c.groups[0] && it.teacher == t.id } ?: throw Fail(404, "SOS ticket not found.")
    }

    get("/erecord/api/v1/teacher/sos/tickets/") { c ->
        val t = teacherOf(c)
        val mine = tickets.filter { it.teacher == t.id }.sortedByDescending { it.last }
        paged(c, mine, 50, "tickets") { ticketJson(it, false) }.let {
            obj("ok" to true, "tickets" to it["tickets"], "page" to it["page"], "next_page" to if (it["has_next"] == true) it["page"] as Int + 1 else null, "total" to mine.size)
        }
    }

    get("/erecord/api/v1/teacher/sos/tickets/{x}/") { c -> obj("ok" to true, "ticket" to ticketJson(own(c), true)) }

    get("/erecord/api/v1/teacher/sos/tickets/{x}/events/") { c ->
        val ticket = own(c)
        val after = c.q("after")?.toIntOrNull() ?: 0
        val list = sosEvents.filter { it.ticket == ticket.id && it.id > after }
        obj("ok" to true, "ticket" to ticketJson(ticket, false), "events" to list.map(::eventJson), "next_after" to (list.lastOrNull()?.id ?: after))
    }

    post("/erecord/api/v1/teacher/sos/tickets/{x}/messages/") { c ->
        val ticket = own(c)
        val clientId = c.need("client_message_id")
        sosEvents.firstOrNull { it.ticket == ticket.id && it.clientId == clientId }?.let {
            return@post obj("ok" to true, "ticket" to ticketJson(ticket, true), "event" to eventJson(it), "duplicate" to true, "last_event_id" to it.id)
        }
        if (ticket.status == "done") throw Fail(400, "This SOS ticket is settled. Reopen it to send a message.")
        val body = c.arg("body")?.trim().orEmpty()
        if (body.length > 1000) throw Fail(400, "A message can have at most 1000 characters.")
        val photo = keep(c, c.parts["photo_attachment"])
        val audio = keep(c, c.parts["audio_attachment"])
        if (body.isEmpty() && photo == null && audio == null) throw Fail(400, "Please write a message or attach a file.")
        val event = sosEvent(ticket, "message", false, teacher(ticket.teacher).name, body, photo = photo, audio = audio, clientId = clientId)
        obj("ok" to true, "ticket" to ticketJson(ticket, true), "event" to eventJson(event), "duplicate" to false, "last_event_id" to event.id)
    }

    post("/erecord/api/v1/teacher/sos/tickets/{x}/reopen/") { c ->
        val ticket = own(c)
        if (!canReopen(ticket)) throw Fail(400, "This SOS ticket cannot be reopened.")
        val event = sosEvent(ticket, "reopen", false, teacher(ticket.teacher).name, "", to = "open")
        ticket.settled = null
        obj("ok" to true, "ticket" to ticketJson(ticket, true), "event" to eventJson(event), "duplicate" to false, "last_event_id" to event.id)
    }

    post("/erecord/api/v1/teacher/sos/tickets/{x}/read/") { c ->
        val ticket = own(c)
        val last = sosEvents.filter { it.ticket == ticket.id }.maxOf { it.id }
        ticket.readMarker = maxOf(ticket.readMarker, minOf(c.json.int("last_event_id") ?: 0, last))
        obj("ok" to true, "ticket" to ticketJson(ticket, false), "event" to null, "duplicate" to false, "last_event_id" to ticket.readMarker)
    }

    get("/media/files/{x}") { c -> files[c.groups[0]]?.let { Res(200, it.bytes, it.type ?: "application/octet-stream") } ?: throw Fail(404, "Not found.") }
}
