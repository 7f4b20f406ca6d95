// Stand-in for the school's servers (not part of the app): the in-memory state that the stand-in
// server (StubServer.kt) keeps, and the rules that every area shares: the clock, the school
// calendar and terms, sessions and tokens, conduct marks, messages and the push outbox, and the
// attendance records that card taps and teachers both write.
package hk.edu.alrolio.adminplatform.stubs

import java.security.SecureRandom
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.MonthDay
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

internal val HK: ZoneId = ZoneId.of("Asia/Hong_Kong")
internal fun iso(t: ZonedDateTime?): String? = t?.truncatedTo(ChronoUnit.SECONDS)?.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
internal fun money(v: Int) = "%d.00".format(v)

internal class Student(
    val id: Int, val number: String, val ename: String, val cname: String, val classcode: String, val no: Int,
    val email: String, val parentEmails: List<String>, val parentPhones: List<String>,
    val sen: Boolean = false, val subsidy: Boolean = false, val colour: Int = 0x5B8DEF,
) {
    val form: Int get() = classcode.take(1).toInt()
    /** The photo on the photo origin, which asks for a bearer (the attendance roster's photo_url). */
    val photoPath: String get() = "/media/photos/$number.png"
    /** The same photo on the school API, served plainly as its media are (the student page's and the teacher lookups' photo_url). */
    val apiPhotoPath: String get() = "/media/students/$number.png"
    val label: String get() = "$classcode-${"%02d".format(no)} $ename $cname"
}

internal class Teacher(
    val id: Int, val code: String, val name: String, val cname: String, val email: String?,
    val formLevels: List<Int> = emptyList(), val specialApprover: Boolean = false, val recordAdmin: Boolean = false,
    val board: Boolean = false, val s1Board: Boolean = false,
) {
    val websams: String get() = name.substringAfter(' ').uppercase()
    val canApprove: Boolean get() = specialApprover || formLevels.isNotEmpty()
}

internal class Misconduct(
    val id: Int, val type: String, val typeZh: String, val category: String, val categoryZh: String, val name: String, val nameZh: String,
    val minPoints: Int, val maxPoints: Int, val defaultPoints: Int?, val approval: Boolean, val remarks: Boolean = false,
    val quickOrder: Int? = null, val asCount: Boolean = false, val every: Int? = null, val penalty: Int = 0,
)

internal class Rec(
    val id: Int, val student: Int, val misconduct: Int, val consequence: String, val points: Int, val incident: LocalDate,
    val created: ZonedDateTime, val remarks: String, val by: Int, var status: String,
    var approvedBy: Int? = null, var approvedAt: ZonedDateTime? = null, var note: String = "",
)

internal class DeleteRequest(val id: Int, val record: Int, val by: Int, val note: String, val at: ZonedDateTime, var status: String = "pending")
internal class Session(val token: String, val role: String, val subject: Int, val expires: ZonedDateTime, var revoked: Boolean = false)
internal class Device(
    val id: Int, val session: String, val fcm: String, var platform: String, var locale: String, var appVersion: String,
    var deviceId: String, var cardTaps: Boolean, var lastSeen: ZonedDateTime,
)
internal class PushMsg(val id: Int, val token: String, val data: Map<String, String>, val title: String, val body: String, val at: String)
internal class Msg(
    val id: Int, val role: String, val subject: Int, val type: String, val titleEn: String, val titleZh: String,
    val bodyEn: String, val bodyZh: String, val at: ZonedDateTime, val broadcast: Int, val audience: String, val target: String,
    val studentNumber: String? = null, val eventDate: String? = null, var readAt: ZonedDateTime? = null,
)
internal class Tap(val id: Int, val student: Int, val at: ZonedDateTime, val kind: String, val reader: String, val delayed: Boolean)

/** One student's attendance for one school day and period: from card taps, unless a teacher set it. */
internal class Attendance(val id: Int, val student: Int, val date: LocalDate, val period: String) {
    var manual: String? = null
    var version = 1
    var updated: ZonedDateTime? = null
}

internal class Review(val by: String, val at: ZonedDateTime)
internal class DayInfo(val date: LocalDate, val school: Boolean, val half: Boolean, val cycle: Int?, val holiday: String?, val exam: String?)

internal class School {
    val random = SecureRandom()
    var clockOffset = 0L
    fun now(): ZonedDateTime = ZonedDateTime.now(HK).plusSeconds(clockOffset)
    fun today(): LocalDate = now().toLocalDate()
    fun token(bytes: Int = 24): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private var lastId = 1000
    fun nextId(): Int = ++lastId

    val students = mutableListOf<Student>()
    val teachers = mutableListOf<Teacher>()
    /** class code to (class teacher code, supporting teacher code) */
    val classes = linkedMapOf<String, Pair<String, String?>>()
    val misconducts = mutableListOf<Misconduct>()
    val records = mutableListOf<Rec>()
    val deleteRequests = mutableListOf<DeleteRequest>()
    val sessions = mutableMapOf<String, Session>()
    val devices = mutableListOf<Device>()
    val pushes = mutableListOf<PushMsg>()
    val messages = mutableListOf<Msg>()
    val taps = mutableListOf<Tap>()
    val attendance = mutableMapOf<String, Attendance>()
    val reviews = mutableMapOf<String, Review>()

    // Calendar rules (filled by the seed): (from, to, label) ranges in every academic year.
    val holidays = mutableListOf<Triple<MonthDay, MonthDay, String>>()
    val examPeriods = mutableListOf<Triple<MonthDay, MonthDay, String>>()
    val events = mutableListOf<Triple<Int, MonthDay, String>>()

    // Area state: sign-in, parent codes, board, ECA, summons, SOS, timetable changes, ECA attendance.
    val signingKey = ByteArray(32).also(random::nextBytes)
    val attempts = mutableMapOf<String, Attempt>()
    val challenges = mutableListOf<Challenge>()
    val sentCodes = mutableListOf<SentCode>()
    val posts = mutableListOf<Post>()
    val ecas = mutableListOf<Eca>()
    val enrolments = mutableListOf<Enrol>()
    val exemptions = mutableMapOf<Int, Exemption>()
    val payments = mutableListOf<Payment>()
    var ecaApplication: ClosedRange<LocalDate> = LocalDate.MIN..LocalDate.MIN
    var ecaPayment: ClosedRange<LocalDate> = LocalDate.MIN..LocalDate.MIN
    val ecaMarks = mutableMapOf<String, EcaMark>()
    val batches = mutableListOf<Batch>()
    val customGroups = mutableListOf<CustomGroup>()
    val rooms = mutableListOf<Room>()
    val tickets = mutableListOf<Ticket>()
    val sosEvents = mutableListOf<SosEvent>()
    val files = mutableMapOf<String, Part>()
    val timetableChanges = mutableListOf<TimetableChange>()

    fun student(id: Int) = students.first { it.id == id }
    fun studentByNumber(number: String) = students.firstOrNull { it.number == number.trim() }
    fun teacher(id: Int) = teachers.first { it.id == id }
    fun teacherByCode(code: String) = teachers.firstOrNull { it.code == code }
    fun misconduct(id: Int) = misconducts.first { it.id == id }

    // ---- Sessions: one token space for every origin ----

    fun newSession(role: String, subject: Int): Session =
        Session(token(), role, subject, now().plusDays(30)).also { sessions[it.token] = it }

    /** 401 only for a missing, unknown, expired or revoked token; a valid token of another role is 403. */
    fun auth(c: Call, vararg roles: String, header: String? = c.header("Authorization")): Session {
        val token = header?.trim()?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim().orEmpty()
        val session = sessions[token]?.takeIf { !it.revoked && it.expires.isAfter(now()) }
            ?: throw Fail(401, "Authentication credentials were not provided or have expired.")
        if (roles.isNotEmpty() && session.role !in roles) throw Fail(403, "This account cannot use this feature.")
        return session
    }

    /** The student a parent or student session speaks for. */
    fun studentOf(c: Call): Student = student(auth(c, "parent", "student").subject)
    fun teacherOf(c: Call): Teacher = teacher(auth(c, "teacher").subject)

    // ---- Calendar: academic years run from September; cycle days 1-6 on school days ----

    fun yearOf(d: LocalDate) = if (d.monthValue >= 9) d.year else d.year - 1
    fun yearName(start: Int) = "$start-${start + 1}"
    private fun inRange(md: MonthDay, r: Triple<MonthDay, MonthDay, String>) =
        if (r.first <= r.second) md >= r.first && md <= r.second else md >= r.first || md <= r.second

    private val cycles = mutableMapOf<Int, Map<LocalDate, Int>>()
    fun day(d: LocalDate): DayInfo {
        val md = MonthDay.from(d)
        val holiday = holidays.firstOrNull { inRange(md, it) }?.third
        val exam = examPeriods.firstOrNull { inRange(md, it) }?.third
        val school = d.dayOfWeek != DayOfWeek.SATURDAY && d.dayOfWeek != DayOfWeek.SUNDAY && holiday == null
        val start = yearOf(d)
        val cycle = cycles.getOrPut(start) {
            generateSequence(LocalDate.of(start, 9, 1)) { it.plusDays(1) }.takeWhile { it.year == start || it.monthValue < 9 }
                .filter { x -> x.dayOfWeek.value < 6 && holidays.none { inRange(MonthDay.from(x), it) } }
                .mapIndexed { i, x -> x to i % 6 + 1 }.toMap()
        }[d]
        return DayInfo(d, school, school && exam != null, if (school) cycle else null, holiday, if (school) exam else null)
    }
    fun schoolDays(from: LocalDate, count: Int): List<LocalDate> =
        generateSequence(from) { it.plusDays(1) }.filter { day(it).school }.take(count).toList()
    fun lastSchoolDay(before: LocalDate): LocalDate =
        generateSequence(before.minusDays(1)) { it.minusDays(1) }.first { day(it).school }

    /** Terms: 1 = September to January, 2 = February to August. Ids are start year * 10 + term. */
    fun terms(start: Int) = listOf(
        Triple(start * 10 + 1, LocalDate.of(start, 9, 1), LocalDate.of(start + 1, 1, 31)),
        Triple(start * 10 + 2, LocalDate.of(start + 1, 2, 1), LocalDate.of(start + 1, 8, 31)),
    )
    fun termJson(t: Triple<Int, LocalDate, LocalDate>) = obj(
        "id" to t.first, "academic_year" to yearName(t.first / 10), "term_no" to t.first % 10,
        "start_date" to t.second.toString(), "end_date" to t.third.toString(), "is_current" to (today() in t.second..t.third),
    )
    /** "current", "all" or a term id; gives the date range, or null for all. */
    fun termRange(key: String?): Triple<Int, LocalDate, LocalDate>? {
        val all = terms(yearOf(today()) - 1) + terms(yearOf(today()))
        return when (val k = key?.trim().orEmpty()) {
            "all" -> null
            "", "current" -> all.first { today() in it.second..it.third }
            else -> all.firstOrNull { it.first.toString() == k } ?: throw Fail(400, "Unknown term.")
        }
    }

    // ---- Conduct: marks start at 100; approved records and escalation penalties take points off ----

    fun approved(s: Student, range: Triple<Int, LocalDate, LocalDate>?) =
        records.filter { it.student == s.id && it.status == "approved" && (range == null || it.incident in range.second..range.third) }

    fun escalation(list: List<Rec>, english: Boolean) = list.groupBy { it.misconduct }.map { (mid, recs) ->
        val m = misconduct(mid)
        val every = m.every
        val penalties = if (every != null) recs.size / every else 0
        obj(
            "misconduct_id" to m.id, "item_name" to if (english) m.name else m.nameZh,
            "rule_text" to every?.let { if (english) "Every $it records deduct ${m.penalty} point(s)." else "每 $it 次紀錄扣 ${m.penalty} 分。" },
            "warning_count" to recs.count { it.consequence == "W" }, "record_count" to recs.size,
            "progress_basis" to "records", "display_mode" to if (m.asCount) "count" else "points",
            "stage" to penalties, "progress_count" to every?.let { recs.size % it }, "progress_total" to every,
            "next_trigger_in" to every?.let { it - recs.size % it }, "penalties" to penalties, "penalty_points" to m.penalty,
            "next_penalty_points" to if (every != null) m.penalty else null, "total_penalty_points" to penalties * m.penalty,
            "detail_records" to recs.sortedByDescending { it.id }.map { recordJson(it, english) },
        )
    }

    fun mark(s: Student, range: Triple<Int, LocalDate, LocalDate>?): Int {
        val list = approved(s, range)
        val penalties = list.groupBy { it.misconduct }.entries.sumOf { (mid, recs) ->
            misconduct(mid).let { m -> m.every?.let { recs.size / it * m.penalty } ?: 0 }
        }
        return 100 + list.sumOf { it.points } - penalties
    }

    fun recordJson(r: Rec, english: Boolean): Map<String, Any?> {
        val m = misconduct(r.misconduct)
        return obj(
            "id" to r.id.toString(), "title" to if (english) m.name else m.nameZh, "category" to if (english) m.category else m.categoryZh,
            "recorded_teacher_name" to teacher(r.by).name, "approved_teacher_name" to r.approvedBy?.let { teacher(it).name },
            "status" to r.status, "approved" to (r.status == "approved"), "consequence" to r.consequence, "points_delta" to r.points,
            "display_mode" to if (m.asCount) "count" else "points",
            "occurrence_count" to records.count { it.student == r.student && it.misconduct == r.misconduct && it.status == "approved" && it.id <= r.id },
            "created_at" to iso(r.created), "incident_date" to r.incident.toString(), "date" to r.incident.toString(),
            "remark" to r.remarks, "detail" to (if (english) m.type else m.typeZh), "approved_at" to iso(r.approvedAt),
        )
    }

    /** StudentInfo for the parent/student page, sign-in and the teacher's profile. */
    fun studentInfo(s: Student, english: Boolean) = obj(
        "name" to if (english) s.ename else s.cname, "class" to s.classcode, "student_number" to s.number,
        "no" to s.no.toString(), "photo_url" to s.apiPhotoPath, "grade" to s.form,
    )

    /** The parent/student page, also the teacher's view of one student. */
    fun studentPage(s: Student, c: Call): Map<String, Any?> {
        val english = c.english
        val range = termRange(c.q("term"))
        val limit = c.q("limit")?.toIntOrNull()?.coerceIn(1, 500) ?: 50
        val list = approved(s, range).sortedByDescending { it.id }
        return obj(
            "student" to studentInfo(s, english),
            "conduct" to obj("current_mark" to mark(s, range).toString()),
            "scope" to obj(
                "term" to (range?.first?.toString() ?: "all"), "selected_term" to range?.let(::termJson),
                "terms" to terms(yearOf(today())).map(::termJson),
            ),
            "stats" to obj("approved_count" to list.size),
            "escalation" to escalation(list, english),
            "records" to list.take(limit).map { recordJson(it, english) },
        )
    }

    // ---- Push outbox: what would go to FCM for the devices registered under live sessions ----

    fun push(to: (Session) -> Boolean, type: String, title: String, body: String, fields: Map<String, String> = emptyMap()): Int {
        val live = devices.filter { d -> sessions[d.session]?.let { !it.revoked && it.expires.isAfter(now()) && to(it) } == true }
            .filter { type != "card_tap" || it.cardTaps }
        val data = fields + ("type" to type) + ("data" to gson.toJson(fields + ("type" to type)))
        return live.map { it.fcm }.distinct().onEach { pushes += PushMsg(nextId(), it, data, title, body, iso(now())!!) }.size
    }
    fun forStudent(s: Student): (Session) -> Boolean = { it.role in setOf("parent", "student") && it.subject == s.id }

    fun message(role: String, subject: Int, type: String, en: Pair<String, String>, zh: Pair<String, String>, broadcast: Int = 0,
                audience: String = "", target: String = "", student: Student? = null, date: LocalDate? = null) {
        messages += Msg(nextId(), role, subject, type, en.first, zh.first, en.second, zh.second, now(), broadcast, audience, target, student?.number, date?.toString())
    }

    fun newRecordPush(r: Rec) {
        val s = student(r.student)
        val m = misconduct(r.misconduct)
        push(forStudent(s), "new_record", "New conduct record", "${s.ename}: ${m.name}", mapOf("student_number" to s.number, "record_id" to r.id.toString()))
    }

    // ---- Attendance (AM/PM per school day): automatic from card taps unless a teacher set it ----

    fun attendance(s: Student, date: LocalDate, period: String): Attendance =
        attendance.getOrPut("${s.id}/$date/$period") { Attendance(nextId(), s.id, date, period) }

    fun session(date: LocalDate, period: String): Pair<ZonedDateTime, ZonedDateTime>? {
        val info = day(date)
        if (!info.school || period == "PM" && info.half) return null
        val (start, deadline) = if (period == "AM") "07:30" to "09:00" else "12:50" to "13:30"
        return date.atTime(LocalTime.parse(start)).atZone(HK) to date.atTime(LocalTime.parse(deadline)).atZone(HK)
    }

    fun automatic(a: Attendance): String {
        val dayTaps = taps.filter { it.student == a.student && it.at.toLocalDate() == a.date }.sortedBy { it.at }
        val (start, deadline) = session(a.date, a.period) ?: return ""
        val firstIn = dayTaps.firstOrNull { it.kind == "in" }
        return when {
            firstIn == null -> if (now().isAfter(deadline)) "X" else ""
            a.period == "AM" -> if (firstIn.at.toLocalTime() > LocalTime.of(8, 0)) "L" else "P"
            dayTaps.any { it.kind == "out" && it.at.isBefore(start) } && dayTaps.none { it.kind == "in" && it.at.isAfter(start) } -> "X"
            else -> "P"
        }
    }
    fun status(a: Attendance) = a.manual ?: automatic(a)
    fun reviewKey(unit: String, date: LocalDate, period: String) = "$unit/$date/$period"

    fun statusLabel(status: String, english: Boolean) = when (status) {
        "P" -> if (english) "Present" else "出席"
        "L" -> if (english) "Late" else "遲到"
        "X" -> if (english) "Absent" else "缺席"
        "E" -> if (english) "Exempt" else "豁免"
        else -> if (english) "Not marked" else "未點名"
    }

    init { loadSeed() }
}
