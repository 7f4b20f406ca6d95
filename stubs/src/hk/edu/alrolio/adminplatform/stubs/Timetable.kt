// Stand-in for the timetable server (https://admin.timetable.example/; not part of the app):
// timetables by view (me, class, staff, room, student, school) on a date or for the whole cycle,
// the people directory, whereabouts at a time or period, and the timetable as a PDF.
// Query keys: view, target (staff code, class, room code or student number), mode (date|cycle),
// date (yyyy-MM-dd), year (academic year, e.g. 2025-2026), term (1|2); people: q, kind.
package hk.edu.alrolio.adminplatform.stubs

import java.time.LocalDate
import java.time.LocalTime

internal class Lesson(
    val id: String, val day: Int, val period: Int, val subject: String, val classcode: String,
    val teachers: List<String>, val rooms: List<String>, val mapped: Boolean, val changes: List<String> = emptyList(),
)
internal class TimetableChange(val date: LocalDate, val classcode: String, val period: Int, val kind: String, val value: String)

internal fun School.lessons(date: LocalDate? = null): List<Lesson> = TIMETABLE.flatMap { (cls, days) ->
    days.flatMapIndexed { d, line ->
        line.trim().split(Regex("\\s+")).mapIndexed { p, subject ->
            val mapped = "$cls/${d + 1}/${p + 1}" !in UNMAPPED
            val teacher = if (subject == "CLP") classes.getValue(cls).first else SUBJECT_TEACHERS["$cls $subject"] ?: SUBJECT_TEACHERS.getValue(subject)
            var lesson = Lesson("$cls-${d + 1}-${p + 1}", d + 1, p + 1, subject, cls, if (mapped) listOf(teacher) else emptyList(),
                listOfNotNull(SUBJECT_ROOMS[subject] ?: rooms.firstOrNull { it.classcode == cls }?.code).filter { subject != "CLP" }, mapped)
            if (date != null) timetableChanges.filter { it.date == date && it.classcode == cls && it.period == p + 1 && day(date).cycle == d + 1 }.forEach { ch ->
                lesson = Lesson(lesson.id, lesson.day, lesson.period, subject, cls, if (ch.kind == "Substitution") listOf(ch.value) else lesson.teachers,
                    if (ch.kind == "Room changed") listOf(ch.value) else lesson.rooms, mapped, lesson.changes + ch.kind)
            }
            lesson
        }
    }
}

internal fun School.teachingGroups(t: Teacher) = lessons().filter { t.code in it.teachers && it.subject != "CLP" }.map { it.classcode to it.subject }.distinct()

private fun lessonJson(l: Lesson) = obj(
    "id" to l.id, "day" to l.day, "period" to l.period, "subject" to SUBJECTS.getValue(l.subject).first, "subject_code" to l.subject,
    "group" to if (l.subject == "CLP") "CLP-${l.classcode}" else "${l.classcode}-${l.subject}", "classes" to listOf(l.classcode),
    "teachers" to l.teachers, "rooms" to l.rooms, "mapped" to l.mapped, "room_required" to (l.subject != "CLP"), "changes" to l.changes,
)

private fun slotJson(s: Triple<Int?, String, Pair<String, String>>) = obj("period" to s.first, "label" to s.second, "start" to s.third.first, "end" to s.third.second)

internal fun School.directory(): Map<String, List<Map<String, Any?>>> = mapOf(
    "staff" to teachers.map { obj("id" to it.code, "name" to it.name, "code" to it.code, "kind" to "staff") },
    "room" to rooms.map { obj("id" to it.code, "name" to it.name, "code" to it.code, "kind" to "room") },
    "class" to classes.keys.map { obj("id" to it, "name" to it, "code" to it, "kind" to "class") },
    "student" to students.map { obj("id" to it.number, "name" to it.ename, "class" to it.classcode, "class_number" to it.no, "kind" to "student") },
)

/** (kind, id, title) of what the request asks to see, within what the token may see. */
private fun School.target(c: Call, session: Session): Triple<String, String, String> {
    val view = c.q("view")?.takeIf { it.isNotBlank() } ?: "me"
    val target = c.q("target")?.trim().orEmpty()
    if (session.role != "teacher") {
        if (view != "me") throw Fail(403, "This view is for staff only.")
        val s = student(session.subject)
        return Triple("student", s.number, "${s.ename} (${s.classcode})")
    }
    val t = teacher(session.subject)
    val found = directory()[view]?.firstOrNull { it["id"] == target }
    return when (view) {
        "me" -> Triple("staff", t.code, t.name)
        "school" -> Triple("school", "", "School overview")
        "staff", "class", "room", "student" -> Triple(view, target, found?.get("name") as? String ?: throw Fail(404, "Nobody called '$target' in $view."))
        else -> throw Fail(400, "Unknown view '$view'.")
    }
}

private fun School.matches(l: Lesson, kind: String, id: String) = when (kind) {
    "staff" -> id in l.teachers
    "class" -> l.classcode == id
    "room" -> id in l.rooms
    "student" -> l.classcode == studentByNumber(id)?.classcode
    else -> true
}

private fun School.dayType(d: LocalDate) = day(d).let { if (!it.school) "holiday" else if (it.half) "half" else "full" }

internal fun School.timetable(c: Call): Map<String, Any?> {
    val session = auth(c)
    val (kind, id, title) = target(c, session)
    val mode = if (c.q("mode") == "cycle") "cycle" else "date"
    val date = c.q("date")?.takeIf { it.isNotBlank() }?.let(::parseDate) ?: today()
    val info = day(date)
    val year = yearOf(date)
    val options = (year - 1..year).flatMap { y -> listOf(1, 2).map { y to it } }
    val term = if (mode == "cycle" && c.q("year") != null) {
        val wanted = options.firstOrNull { yearName(it.first) == c.q("year") && it.second.toString() == (c.q("term") ?: "1") }
        wanted ?: throw Fail(400, "No timetable for ${c.q("year")} term ${c.q("term")}.")
    } else year to (if (date.monthValue in 2..8) 2 else 1)
    val all = lessons(if (mode == "date") date else null).filter { matches(it, kind, id) }.sortedWith(compareBy({ it.day }, { it.period }, { it.classcode }))
    val shown = when {
        mode == "cycle" -> all
        !info.school -> emptyList()
        else -> all.filter { it.day == info.cycle && (!info.half || it.period <= 5) }
    }
    val teacher = session.role == "teacher"
    return obj(
        "academic_year" to yearName(term.first), "term_no" to term.second, "title" to title, "view" to (c.q("view")?.ifBlank { null } ?: "me"),
        "target" to "$kind:$id", "mode" to mode, "date" to date.toString(),
        "days" to if (mode == "cycle") (1..6).toList() else listOfNotNull(info.cycle), "cycle_day" to if (mode == "date") info.cycle else null,
        "day_type" to if (mode == "cycle") "full" else dayType(date),
        "calendar_status" to when {
            mode == "cycle" -> "Day 1-6"; !info.school -> "Not a school day"; info.half -> "Half day · Day ${info.cycle}"; else -> "Full day · Day ${info.cycle}"
        },
        "bells" to mapOf("normal" to BELLS_NORMAL.map(::slotJson), "half" to BELLS_HALF.map(::slotJson)),
        "directory" to if (teacher) directory() else emptyMap(),
        "term_options" to options.map { obj("academic_year" to yearName(it.first), "term_no" to it.second) },
        "lessons" to shown.map(::lessonJson),
        "roster" to if (kind == "class") directory().getValue("student").filter { it["class"] == id } else emptyList(),
        "pending" to shown.filter { !it.mapped }.map { obj("day" to it.day, "period" to it.period, "reason" to "Timetable mapping pending") },
        "available_views" to if (teacher) listOf("me", "class", "staff", "room", "student", "school", "where") else listOf("me"),
    )
}

internal fun Router.timetableApi(school: School) = with(school) {
    get("/ttcapp/api/v1/me/timetable/") { c -> timetable(c) }

    get("/ttcapp/api/v1/me/timetable/people/") { c ->
        auth(c, "teacher")
        val q = c.q("q")?.trim()?.lowercase().orEmpty()
        val kinds = c.q("kind")?.takeIf { it.isNotBlank() }?.let(::listOf) ?: directory().keys.toList()
        obj("results" to kinds.flatMap { directory()[it].orEmpty() }.filter { p ->
            q.isEmpty() || listOf("id", "name", "code", "class").any { (p[it] as? Any)?.toString()?.lowercase()?.contains(q) == true }
        }.take(50))
    }

    get("/ttcapp/api/v1/me/timetable/whereabouts/") { c ->
        auth(c, "teacher")
        val now = c.q("when").isNullOrBlank() || c.q("when") == "now"
        val date = if (now) today() else parseDate(c.q("date"))
        val time = if (now) now().toLocalTime() else runCatching { LocalTime.parse(c.q("time")) }.getOrNull()
        val info = day(date)
        val bells = if (info.half) BELLS_HALF else BELLS_NORMAL
        val period = c.q("period")?.toIntOrNull()?.takeIf { c.q("when") == "period" && it > 0 }
        val slot = if (period != null) bells.firstOrNull { it.first == period }
        else time?.let { t -> bells.firstOrNull { t >= LocalTime.parse(it.third.first) && t < LocalTime.parse(it.third.second) } }
        val lessons = lessons(date)
        obj(
            "at" to iso(date.atTime(time ?: slot?.third?.first?.let(LocalTime::parse) ?: LocalTime.NOON).atZone(HK)),
            "academic_year" to yearName(yearOf(date)), "term_no" to if (date.monthValue in 2..8) 2 else 1, "cycle_day" to info.cycle,
            "slot" to slot?.let(::slotJson), "day_type" to dayType(date),
            "results" to c.query["person"].orEmpty().mapNotNull { key ->
                val kind = key.substringBefore(':', "student")
                val id = key.substringAfter(':')
                val person = directory()[kind]?.firstOrNull { it["id"] == id } ?: return@mapNotNull null
                val here = if (info.school && slot?.first != null) lessons.filter { it.day == info.cycle && it.period == slot.first && matches(it, kind, id) } else emptyList()
                obj(
                    "key" to "$kind:$id", "name" to person["name"], "kind" to kind, "class" to person["class"], "class_number" to person["class_number"],
                    "status" to when {
                        !info.school -> "Not a school day"; slot == null -> "Outside school hours"; slot.first == null -> slot.second
                        here.isNotEmpty() -> "In lesson"; else -> "Free period"
                    },
                    "lessons" to here.map {
                        obj("subject" to SUBJECTS.getValue(it.subject).first, "group" to lessonJson(it)["group"], "teachers" to it.teachers, "rooms" to it.rooms, "changes" to it.changes)
                    },
                )
            },
            "calendar_status" to if (info.school) null else "Not a school day",
        )
    }

    get("/ttcapp/api/v1/me/timetable/pdf/") { c ->
        val t = timetable(c)
        @Suppress("UNCHECKED_CAST") val lessons = t["lessons"] as List<Map<String, Any?>>
        val lines = listOf("Timetable: ${t["title"]}", "${t["academic_year"]} term ${t["term_no"]} - ${t["calendar_status"]} - ${t["date"]}", "") +
            lessons.sortedWith(compareBy({ it["day"] as Int }, { it["period"] as Int })).map {
                "Day ${it["day"]}  P${it["period"]}  ${it["subject"]}  ${(it["classes"] as List<*>).joinToString()}  " +
                    "${(it["teachers"] as List<*>).joinToString()}  ${(it["rooms"] as List<*>).joinToString()}  ${(it["changes"] as List<*>).joinToString()}"
            }.ifEmpty { listOf("No lessons.") }
        Res(200, textPdf(lines), "application/pdf", mapOf("Content-Disposition" to "attachment; filename=\"timetable.pdf\""))
    }
}
