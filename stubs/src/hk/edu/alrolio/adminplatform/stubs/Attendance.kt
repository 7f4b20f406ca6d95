// Stand-in for the attendance portal (https://portal.example/; not part of the app) and the photo
// origin (https://admin.school.example/): class attendance by AM/PM session (card taps give the
// automatic status, teachers mark over it, versions guard each write, reviews close a session),
// ECA attendance by meeting, and bearer-protected student photos.
package hk.edu.alrolio.adminplatform.stubs

import java.time.LocalDate
import java.time.LocalTime

/** One student's attendance at one ECA meeting. */
internal class EcaMark(val id: Int, val slot: Int, val student: Int) {
    var status = ""
    var version = 1
}

private fun School.ecaMark(e: Eca, d: LocalDate, s: Student) = ecaMarks.getOrPut("${slotId(e, d)}/${s.id}") { EcaMark(nextId(), slotId(e, d), s.id) }

private fun School.responsibility(t: Teacher, cls: String, date: LocalDate, period: String): String? {
    val (ct, st) = classes.getValue(cls)
    val info = day(date)
    val teaching = info.school && lessons(date).any { it.classcode == cls && it.day == info.cycle && t.code in it.teachers && (it.period <= 5) == (period == "AM") }
    return when { ct == t.code -> "CT"; st == t.code -> "ST"; teaching -> "teaching"; else -> null }
}

private fun School.attendanceStudent(a: Attendance) = student(a.student).let { s ->
    obj(
        "id" to a.id, "english_name" to s.ename, "chinese_name" to s.cname, "class_code" to s.classcode, "class_number" to s.no,
        "photo_url" to s.photoPath, "status" to status(a), "version" to a.version, "automatic_status" to automatic(a),
        "manual" to (a.manual != null), "has_clash" to false, "clashes" to null,
    )
}

private fun School.ecaStudent(m: EcaMark, e: Eca, d: LocalDate) = student(m.student).let { s ->
    val clashes = enrolments.filter { it.student == s.id && it.eca != e.id }.map { en -> ecas.first { it.id == en.eca } }.filter { it.meets(d) }
    obj(
        "id" to m.id, "english_name" to s.ename, "chinese_name" to s.cname, "class_code" to s.classcode, "class_number" to s.no,
        "photo_url" to s.photoPath, "status" to m.status, "version" to m.version, "automatic_status" to null, "manual" to m.status.isNotEmpty(),
        "has_clash" to clashes.isNotEmpty(),
        "clashes" to clashes.map { obj("eca_code" to it.code, "title_en" to it.nameEn, "title_zh" to it.nameZh, "date" to d.toString(), "start" to it.start, "end" to it.end) },
    )
}

/** Checks every (record, version, expected status) first, so a stale one writes nothing (409). */
private fun <T> School.writeMarks(c: Call, items: List<Triple<T?, Int?, String?>>, current: (T) -> Pair<Int, String>, write: (T) -> Unit): List<T> {
    val found = items.map { (record, version, expected) ->
        record ?: throw Fail(404, "Attendance record not found.")
        val (v, status) = current(record)
        if (version != v || expected.orEmpty() != status) throw Fail(409, "Someone else changed this record. Reload and try again.")
        record
    }
    found.forEach(write)
    return found
}

private fun statusOf(c: Call, eca: Boolean): String? = when (val s = c.arg("status")?.trim()?.uppercase().orEmpty()) {
    "P", "L", "X", "E" -> s
    "", "PENDING" -> ""
    "AUTO" -> if (eca) throw Fail(400, "ECA attendance has no automatic status.") else null
    else -> throw Fail(400, "Unknown status.")
}

internal fun Router.attendanceApi(school: School) = with(school) {
    val api = "/card-reader/attendance/app/api/"

    fun rosterOf(c: Call): Triple<String, LocalDate, String> {
        val date = parseDate(c.q("date") ?: c.arg("date"))
        val period = (c.q("session") ?: c.arg("session"))?.uppercase()?.takeIf { it == "AM" || it == "PM" } ?: throw Fail(400, "Choose AM or PM.")
        val cls = (c.q("class") ?: c.arg("class"))?.takeIf { it in classes } ?: throw Fail(404, "Class or group not found.")
        return Triple(cls, date, period)
    }

    get("${api}summary/") { c ->
        val t = teacherOf(c)
        val date = parseDate(c.q("date"))
        obj(
            "date" to date.toString(), "enabled" to day(date).school, "pm_groups" to null, "pm_grouping" to "class",
            "classes" to classes.keys.map { cls ->
                obj(
                    "class_code" to cls, "title" to cls, "title_en" to "Class $cls", "title_zh" to "$cls 班", "groupKind" to "class", "lessonDescription" to null,
                    "periods" to listOf("AM", "PM").associateWith { p ->
                        val window = session(date, p)
                        val role = responsibility(t, cls, date, p)
                        obj(
                            "state" to when {
                                window == null -> "not_applicable"; now().isBefore(window.second) -> "not_started"
                                reviews[reviewKey(cls, date, p)] != null -> "reviewed"; else -> "not_reviewed"
                            },
                            "counts" to if (window == null) emptyMap() else students.filter { it.classcode == cls }.groupingBy { status(attendance(it, date, p)) }.eachCount(),
                            "is_mine" to (role != null), "responsibility" to role,
                        )
                    },
                )
            },
        )
    }

    get("${api}roster/") { c ->
        teacherOf(c)
        val (cls, date, period) = rosterOf(c)
        val window = session(date, period)
        val review = reviews[reviewKey(cls, date, period)]
        obj(
            "enabled" to (window != null),
            "session" to window?.let {
                obj("enabled" to !now().isBefore(it.first), "start_at" to iso(it.first), "deadline_at" to iso(it.second), "can_mark_reviewed" to !now().isBefore(it.second))
            },
            "students" to students.filter { it.classcode == cls }.sortedBy { it.no }.map { attendanceStudent(attendance(it, date, period)) },
            "review" to obj("reviewed" to (review != null), "reviewed_by" to review?.by.orEmpty(), "reviewed_at" to iso(review?.at)),
            "slots" to null, "selected_slot" to null, "title" to cls, "title_en" to "Class $cls", "title_zh" to "$cls 班",
            "group_label" to null, "group_kind" to "class",
        )
    }

    fun schoolMarks(c: Call, items: List<Triple<Int?, Int?, String?>>): List<Attendance> {
        teacherOf(c)
        val (cls, date, period) = rosterOf(c)
        val window = session(date, period) ?: throw Fail(400, "There is no attendance session then.")
        if (now().isBefore(window.first)) throw Fail(400, "The session has not started.")
        val wanted = statusOf(c, false)
        return writeMarks(c, items.map { (id, v, e) -> Triple(attendance.values.firstOrNull { it.id == id && it.date == date && it.period == period && student(it.student).classcode == cls }, v, e) },
            { it.version to status(it) }) { a ->
            if (c.arg("status")?.uppercase() != "AUTO" || a.manual != null) {
                a.manual = wanted; a.version += 1; a.updated = now()
            }
        }
    }

    post("${api}mark/") { c ->
        obj("student" to attendanceStudent(schoolMarks(c, listOf(Triple(c.json.int("record_id"), c.json.int("version"), c.arg("expected_status")))).single()))
    }

    post("${api}mark-bulk/") { c ->
        val items = c.json.getAsJsonArray("records")?.map { it.asJsonObject }?.map { Triple(it.int("id"), it.int("version"), it.str("expected_status")) }.orEmpty()
        obj("students" to schoolMarks(c, items).map { attendanceStudent(it) })
    }

    post("${api}review/") { c ->
        val t = teacherOf(c)
        val (cls, date, period) = rosterOf(c)
        val window = session(date, period) ?: throw Fail(400, "There is no attendance session then.")
        if (now().isBefore(window.second)) throw Fail(400, "The session can be reviewed after its deadline.")
        val review = Review(t.name, now()).also { reviews[reviewKey(cls, date, period)] = it }
        obj("review" to obj("reviewed" to true, "reviewed_by" to review.by, "reviewed_at" to iso(review.at)))
    }

    // ---- ECA mode: units are ECAs, slots are their meetings ----

    fun ecaOf(c: Call) = ecas.firstOrNull { it.code == (c.q("class") ?: c.arg("class")) && !it.exemption } ?: throw Fail(404, "ECA not found.")

    get("${api}eca/summary/") { c ->
        val t = teacherOf(c)
        val date = parseDate(c.q("date"))
        val list = ecas.filter { !it.exemption }
        obj(
            "date" to date.toString(), "enabled" to list.any { date in meetings(it) }, "pm_groups" to null, "pm_grouping" to "class",
            "classes" to list.map { e ->
                val meets = date in meetings(e)
                val members = enrolments.filter { it.eca == e.id }.map { student(it.student) }
                val period = obj(
                    "state" to when { !meets -> "not_applicable"; date > today() -> "not_started"; else -> "not_reviewed" },
                    "counts" to if (meets) members.groupingBy { ecaMark(e, date, it).status }.eachCount() else emptyMap(),
                    "is_mine" to (e.tic == t.code), "responsibility" to if (e.tic == t.code) "TIC" else null,
                )
                obj(
                    "class_code" to e.code, "title" to e.nameEn, "title_en" to e.nameEn, "title_zh" to e.nameZh, "groupKind" to "eca",
                    "lessonDescription" to "${e.days.joinToString("/")} ${e.start}-${e.end}", "periods" to mapOf("AM" to period, "PM" to period),
                )
            },
        )
    }

    get("${api}eca/roster/") { c ->
        teacherOf(c)
        val e = ecaOf(c)
        val date = parseDate(c.q("date"))
        val held = meetings(e).filter { it <= maxOf(date, today()) }
        val chosen = c.q("slot")?.takeIf { it.isNotBlank() }?.let { id -> held.firstOrNull { slotId(e, it).toString() == id } ?: throw Fail(404, "Meeting not found.") }
            ?: held.lastOrNull { it <= date }
        obj(
            "enabled" to (chosen != null),
            "session" to chosen?.let { d ->
                obj("enabled" to (d <= today()), "start_at" to iso(d.atTime(LocalTime.parse(e.start)).atZone(HK)),
                    "deadline_at" to iso(d.atTime(LocalTime.parse(e.end)).atZone(HK)), "can_mark_reviewed" to false)
            },
            "students" to if (chosen == null) emptyList() else enrolments.filter { it.eca == e.id }.map { student(it.student) }
                .sortedWith(compareBy({ it.classcode }, { it.no })).map { ecaStudent(ecaMark(e, chosen, it), e, chosen) },
            "review" to obj("reviewed" to false, "reviewed_by" to "", "reviewed_at" to null),
            "slots" to held.map { d -> obj("id" to slotId(e, d).toString(), "date" to d.toString(), "start" to e.start, "end" to e.end, "kind" to "meeting", "label" to "${d.dayOfWeek.name.take(3)} $d") },
            "selected_slot" to chosen?.let { slotId(e, it).toString() }, "title" to e.nameEn, "title_en" to e.nameEn, "title_zh" to e.nameZh,
            "group_label" to e.code, "group_kind" to "eca",
        )
    }

    fun markEca(c: Call, items: List<Triple<Int?, Int?, String?>>): Pair<List<EcaMark>, Pair<Eca, LocalDate>> {
        teacherOf(c)
        val e = ecaOf(c)
        val date = meetings(e).firstOrNull { slotId(e, it).toString() == c.arg("slot") } ?: throw Fail(404, "Meeting not found.")
        if (date > today()) throw Fail(400, "This meeting has not taken place yet.")
        val wanted = statusOf(c, true)!!
        val marks = writeMarks(c, items.map { (id, v, x) -> Triple(ecaMarks.values.firstOrNull { it.id == id && it.slot == slotId(e, date) }, v, x) },
            { it.version to it.status }) { it.status = wanted; it.version += 1 }
        return marks to (e to date)
    }

    post("${api}eca/mark/") { c ->
        val (marks, at) = markEca(c, listOf(Triple(c.json.int("record_id"), c.json.int("version"), c.arg("expected_status"))))
        obj("student" to ecaStudent(marks.single(), at.first, at.second))
    }

    post("${api}eca/mark-bulk/") { c ->
        val items = c.json.getAsJsonArray("records")?.map { it.asJsonObject }?.map { Triple(it.int("id"), it.int("version"), it.str("expected_status")) }.orEmpty()
        val (marks, at) = markEca(c, items)
        obj("students" to marks.map { ecaStudent(it, at.first, at.second) })
    }

    get("/media/photos/{x}") { c ->
        auth(c)
        val s = studentByNumber(c.groups[0].removeSuffix(".png")) ?: throw Fail(404, "Photo not found.")
        Res(200, solidPng(96, s.colour), "image/png")
    }
}
