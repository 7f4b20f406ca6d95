// Stand-in for the school API (https://api.school.example/; not part of the app): the parent
// one-time-code sign-in, the parent/student conduct pages and record changes, the school calendar,
// the message inbox, the assignment board, student photos, card taps and push device registration.
package hk.edu.alrolio.adminplatform.stubs

import java.time.LocalDate
import java.time.ZonedDateTime
import java.util.UUID

internal class Challenge(
    val id: String, val student: Int, val channel: String, val contact: String, val code: String,
    val created: ZonedDateTime, val expires: ZonedDateTime, var attempts: Int = 0, var closed: Boolean = false,
)
internal class SentCode(val contact: String, val channel: String, val studentNumber: String, val code: String, val text: String, val at: ZonedDateTime, val expires: ZonedDateTime)
internal class Post(val id: Int, val date: LocalDate, val classcode: String, var image: ByteArray, var type: String, var filename: String, var by: String, var updated: ZonedDateTime, var key: String)

internal const val OTP_COOLDOWN = 30L

/** Phone numbers compare by their digits, without Hong Kong's 852 prefix. */
internal fun phoneKey(raw: String?): String = raw.orEmpty().filter(Char::isDigit).let { if (it.length == 11 && it.startsWith("852")) it.drop(3) else it }

internal fun parseDate(raw: String?, name: String = "date"): LocalDate =
    runCatching { LocalDate.parse(raw!!.trim()) }.getOrElse { throw Fail(400, "Invalid $name (use yyyy-MM-dd).") }

/** One page of a list, with the paging keys the app reads. */
internal fun <T> paged(c: Call, list: List<T>, defaultSize: Int, key: String, map: (T) -> Any?): MutableMap<String, Any?> {
    val size = c.q("page_size")?.toIntOrNull()?.coerceIn(1, 200) ?: defaultSize
    val pages = maxOf(1, (list.size + size - 1) / size)
    val page = c.q("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
    return obj(
        "ok" to true, key to list.drop((page - 1) * size).take(size).map(map), "page" to page, "page_size" to size,
        "num_pages" to pages, "total_count" to list.size, "has_next" to (page < pages), "has_previous" to (page > 1),
    )
}

internal fun Router.schoolApi(school: School) = with(school) {
    get("/") { obj("ok" to true, "service" to "stand-in school server", "time" to iso(now())) }

    post("/erecord/api/v1/parent/auth/request-otp/") { c ->
        val s = studentByNumber(c.need("student_number").filter(Char::isDigit))
        val channel = c.arg("otp_channel")?.trim()?.lowercase() ?: "email"
        val contact = when (channel) {
            "email" -> c.arg("email")?.trim()?.lowercase().orEmpty()
            "whatsapp" -> phoneKey(c.arg("phone"))
            else -> throw Fail(400, "Unsupported channel.")
        }
        val onFile = if (channel == "email") s?.parentEmails?.map { it.lowercase() } else s?.parentPhones?.map(::phoneKey)
        if (s == null || contact.isEmpty() || contact !in onFile.orEmpty())
            throw Fail(400, c.tr("The student number and contact do not match our records.", "學生編號與聯絡資料不符。"))
        val live = challenges.lastOrNull { it.student == s.id && it.contact == contact && !it.closed && it.expires.isAfter(now()) }
        val wait = live?.let { OTP_COOLDOWN - java.time.Duration.between(it.created, now()).seconds } ?: 0
        if (wait > 0) throw Fail(429, c.tr("Please wait $wait seconds before requesting another code.", "請於 $wait 秒後再索取驗證碼。"))
        live?.closed = true
        val code = "%06d".format(random.nextInt(1_000_000))
        val challenge = Challenge(UUID.randomUUID().toString(), s.id, channel, contact, code, now(), now().plusMinutes(5))
        challenges += challenge
        val masked = if (channel == "email") contact.take(2) + "***@" + contact.substringAfter('@') else "+852 ****" + contact.takeLast(4)
        sentCodes += SentCode(contact, channel, s.number, code, "Your verification code for ${s.ename} is $code. It expires in 5 minutes.", now(), challenge.expires)
        obj(
            "challenge_id" to challenge.id, "otp_channel" to channel,
            "masked_phone" to masked.takeIf { channel == "whatsapp" }, "masked_email" to masked.takeIf { channel == "email" },
            "recipient_label" to (if (channel == "email") masked else "WhatsApp $masked"),
            "resend_cooldown_seconds" to OTP_COOLDOWN, "expires_in" to 300,
        )
    }

    post("/erecord/api/v1/parent/auth/verify-otp/") { c ->
        val challenge = challenges.firstOrNull { it.id == c.arg("challenge_id")?.trim() }
        if (challenge == null || challenge.closed || !challenge.expires.isAfter(now()))
            throw Fail(400, "challenge_expired: " + c.tr("This code has expired. Please request a new one.", "驗證碼已過期，請重新索取。"))
        if (c.arg("otp")?.trim() != challenge.code) {
            challenge.attempts += 1
            if (challenge.attempts >= 5) challenge.closed = true
            throw Fail(400, c.tr("Incorrect verification code.", "驗證碼不正確。"))
        }
        challenge.closed = true
        val session = newSession("parent", challenge.student)
        obj("ok" to true, "token_type" to "Bearer", "access_token" to session.token, "student" to studentInfo(student(challenge.student), c.english))
    }

    get("/erecord/api/v1/parent/me/student-page/") { c -> studentPage(studentOf(c), c) }

    get("/erecord/api/v1/parent/me/records/") { c ->
        val s = studentOf(c)
        paged(c, approved(s, termRange(c.q("term"))).sortedByDescending { it.id }, 20, "results") { recordJson(it, c.english) }
    }

    get("/erecord/api/v1/parent/me/records/changes/") { c ->
        val s = studentOf(c)
        val since = c.q("since_id")?.toLongOrNull() ?: 0L
        val visible = approved(s, null)
        val latest = maxOf(since, visible.maxOfOrNull { it.id.toLong() } ?: 0L)
        val etag = "\"${s.id}-${visible.maxOfOrNull { it.id } ?: 0}-${visible.size}\""
        if (c.header("If-None-Match")?.trim() == etag) return@get Res(304, ByteArray(0), "application/json", mapOf("ETag" to etag))
        val fresh = visible.filter { it.id > since }.sortedBy { it.id }.take(c.q("limit")?.toIntOrNull()?.coerceIn(1, 200) ?: 50)
        json(200, obj("ok" to true, "latest_id" to latest, "has_new" to fresh.isNotEmpty(), "records" to fresh.map { recordJson(it, c.english) }), mapOf("ETag" to etag))
    }

    get("/ttcapp/api/v1/me/calendar/") { c ->
        val session = auth(c)
        val start = c.q("year")?.toIntOrNull() ?: yearOf(today())
        val month = c.q("month")?.toIntOrNull()?.takeIf { it in 1..12 } ?: throw Fail(400, "Invalid month.")
        val first = LocalDate.of(if (month >= 9) start else start + 1, month, 1)
        obj(
            "role" to session.role, "can_view_activities" to (session.role == "teacher"),
            "calendar_year" to obj(
                "id" to start, "name" to yearName(start), "start_year" to start, "start_date" to "$start-09-01",
                "end_date" to "${start + 1}-08-31", "cycle_labels" to (1..6).map { "Day $it" },
            ),
            "available_years" to (yearOf(today()) - 1..yearOf(today()) + 1).map { obj("id" to it, "name" to yearName(it), "start_year" to it) },
            "month" to month,
            "symbols" to listOf(
                obj("code" to "H", "label" to c.tr("School holiday", "學校假期")), obj("code" to "HD", "label" to c.tr("Half day", "半日")),
                obj("code" to "E", "label" to c.tr("Examination", "考試")), obj("code" to "EV", "label" to c.tr("School event", "學校活動")),
            ),
            "days" to (0 until first.lengthOfMonth()).map { calendarDay(first.plusDays(it.toLong()), session.role == "teacher") },
        )
    }

    get("/ttcapp/api/v1/me/messages/") { c ->
        val session = auth(c)
        val mine = messages.filter { it.role == session.role && it.subject == session.subject }.sortedByDescending { it.id }
        paged(c, mine, 20, "messages", ::messageJson).apply {
            put("unread_count", mine.count { it.readAt == null })
            put("total", mine.size)
            put("has_more", get("has_next"))
        }
    }

    post("/ttcapp/api/v1/me/messages/{x}/read/") { c ->
        val session = auth(c)
        val mine = messages.filter { it.role == session.role && it.subject == session.subject }
        val message = mine.firstOrNull { it.id.toString() == c.groups[0] } ?: throw Fail(404, "Message not found.")
        if (message.readAt == null) message.readAt = now()
        obj("ok" to true, "message" to messageJson(message), "unread_count" to mine.count { it.readAt == null })
    }

    post("/ttcapp/api/v1/me/messages/read-all/") { c ->
        val session = auth(c)
        val unread = messages.filter { it.role == session.role && it.subject == session.subject && it.readAt == null }
        unread.forEach { it.readAt = now() }
        obj("ok" to true, "updated" to unread.size, "unread_count" to 0)
    }

    get("/ttcapp/api/v1/assignment-board/") { c -> board(c, auth(c), null) }

    post("/ttcapp/api/v1/assignment-board/") { c ->
        val session = auth(c)
        if (session.role != "teacher") throw Fail(403, "Only teachers can upload to the assignment board.")
        val date = parseDate(c.arg("assignment_date"), "assignment_date")
        val classcode = c.need("classcode")
        if (classcode !in boardClasses(session)) throw Fail(403, "You cannot manage the assignment board of $classcode.")
        val image = c.parts["image"]?.takeIf { it.bytes.isNotEmpty() && it.type.orEmpty().startsWith("image/") }
            ?: throw Fail(400, "Please attach an image.")
        val existing = posts.firstOrNull { it.date == date && it.classcode == classcode }
        val post = existing ?: Post(nextId(), date, classcode, image.bytes, "", "", "", now(), "").also { posts += it }
        post.apply {
            this.image = image.bytes; type = image.type!!; filename = image.filename ?: "image"; by = teacher(session.subject).name
            updated = now(); key = token(12)
        }
        board(c, session, date to classcode).apply { put("created", existing == null) }
    }

    get("/media/board/{x}") { c ->
        posts.firstOrNull { it.key == c.groups[0] }?.let { Res(200, it.image, it.type) } ?: throw Fail(404, "Not found.")
    }

    get("/media/students/{x}") { c ->
        val s = studentByNumber(c.groups[0].removeSuffix(".png")) ?: throw Fail(404, "Photo not found.")
        Res(200, solidPng(96, s.colour), "image/png")
    }

    get("/ttcapp/api/v1/me/card-taps/") { c ->
        val s = studentOf(c)
        val date = c.q("date")?.takeIf { it.isNotBlank() }?.let(::parseDate) ?: today()
        val list = taps.filter { it.student == s.id && it.at.toLocalDate() == date }.sortedBy { it.at }
        val firstIn = list.firstOrNull { it.kind == "in" }
        obj(
            "date" to date.toString(), "student_number" to s.number, "truncated" to (list.size > 50),
            "events" to list.take(50).map { tap ->
                obj(
                    "id" to tap.id, "occurred_at" to iso(tap.at), "kind" to tap.kind,
                    "is_late" to (tap == firstIn && day(date).school && tap.at.toLocalTime() > java.time.LocalTime.of(8, 0)),
                    "delayed" to tap.delayed, "label_zh" to if (tap.kind == "in") "到校" else "離校",
                    "label_en" to if (tap.kind == "in") "Arrived" else "Left", "reader_name" to tap.reader, "primary" to (tap == firstIn),
                )
            },
            "attendance" to listOf("AM", "PM").filter { session(date, it) != null }.map { cardAttendance(s, date, it) },
        )
    }

    post("/ttcapp/api/v1/me/devices/") { c -> registerDevice(c, auth(c)) }
    delete("/ttcapp/api/v1/me/devices/") { c -> unregisterDevice(c, auth(c)) }
    post("/erecord/api/v1/parent/me/devices/fcm-token/") { c -> registerDevice(c, auth(c, "parent", "student")) }
    delete("/erecord/api/v1/parent/me/devices/fcm-token/") { c -> unregisterDevice(c, auth(c, "parent", "student")) }

    ecaApi(school)
}

internal fun School.calendarDay(d: LocalDate, teacher: Boolean): Map<String, Any?> {
    val info = day(d)
    val remarks = events.filter { it.second.month == d.month && it.second.dayOfMonth == d.dayOfMonth }
    val exams = info.exam?.let { label ->
        val index = generateSequence(d) { it.minusDays(1) }.takeWhile { day(it).exam == label || !day(it).school && day(it).holiday == null }.count { day(it).school } - 1
        listOf("S.1–S.3", "S.4–S.6").mapIndexed { g, form ->
            obj(
                "id" to (d.toEpochDay() * 10 + g).toInt(), "form_label" to form, "term" to label, "class_group" to form,
                "grade" to form, "year" to yearName(yearOf(d)),
                "papers" to listOf("08:30" to "10:00", "10:30" to "11:45").mapIndexed { p, (from, to) ->
                    val subject = EXAM_SUBJECTS[(index * 2 + p + g) % EXAM_SUBJECTS.size]
                    obj(
                        "id" to p + 1, "start_time" to from, "end_time" to to, "class_group" to form, "subject" to subject,
                        "paper" to "Paper 1", "paper_name" to "Paper 1", "venue" to "Exam: " + if (g == 0) "Classrooms" else "School Hall", "notes" to "",
                    )
                },
            )
        }
    }
    return obj(
        "date" to d.toString(), "weekday" to d.dayOfWeek.name.take(3), "is_school_day" to info.school,
        "day_type" to when { !info.school -> "holiday"; info.half -> "half"; else -> "full" },
        "cycle_day" to info.cycle, "cycle_label" to info.cycle?.let { "Day $it" }, "holiday" to info.holiday,
        "symbols" to listOfNotNull("H".takeIf { !info.school && info.holiday != null }, "HD".takeIf { info.half }, "E".takeIf { info.exam != null }, "EV".takeIf { remarks.isNotEmpty() }),
        "remarks" to remarks.map { obj("id" to it.first, "text" to it.third) } +
            listOfNotNull(info.holiday?.let { obj("id" to 1000 + holidays.indexOfFirst { h -> h.third == it }, "text" to it) }),
        "examinations" to exams,
        "activities" to if (teacher && info.school) ecas.filter { it.meets(d) }.map { "${it.code} ${it.nameEn} ${it.start}-${it.end}" } else emptyList(),
    )
}

internal fun School.messageJson(m: Msg) = obj(
    "id" to m.id, "broadcast_id" to m.broadcast, "title" to m.titleEn, "body" to m.bodyEn, "audience" to m.audience,
    "target_label" to m.target, "created_at" to iso(m.at), "read_at" to iso(m.readAt), "is_read" to (m.readAt != null),
    "type" to m.type, "student_number" to m.studentNumber, "event_date" to m.eventDate,
    "title_en" to m.titleEn, "title_zh" to m.titleZh, "body_en" to m.bodyEn, "body_zh" to m.bodyZh,
)

internal fun School.boardClasses(session: Session): List<String> = when (session.role) {
    "teacher" -> teacher(session.subject).let { t -> classes.keys.filter { if (it.startsWith("1")) t.s1Board else t.board } }
    else -> listOf(student(session.subject).classcode)
}

internal fun School.board(c: Call, session: Session, chosen: Pair<LocalDate, String>?): MutableMap<String, Any?> {
    val available = boardClasses(session)
    val date = chosen?.first ?: parseDate(c.q("date"))
    val classcode = chosen?.second ?: c.q("classcode")?.takeIf { it.isNotBlank() } ?: available.firstOrNull()
    if (classcode != null && classcode !in available) throw Fail(403, "You cannot view the assignment board of $classcode.")
    val post = posts.firstOrNull { it.date == date && it.classcode == classcode }
    return obj(
        "ok" to true, "created" to false, "assignment_date" to date.toString(), "classcode" to classcode,
        "available_classcodes" to available, "can_upload" to (session.role == "teacher" && classcode != null),
        "post" to post?.let {
            obj(
                "id" to it.id, "assignment_date" to it.date.toString(), "classcode" to it.classcode, "image_url" to "${c.base}media/board/${it.key}",
                "original_filename" to it.filename, "uploaded_by" to it.by, "updated_at" to iso(it.updated),
            )
        },
    )
}

internal fun School.cardAttendance(s: Student, date: LocalDate, period: String): Map<String, Any?> {
    val a = attendance(s, date, period)
    val status = status(a)
    return obj(
        "period" to period, "status" to status, "label_zh" to statusLabel(status, false), "label_en" to statusLabel(status, true),
        "source" to if (a.manual != null) "teacher" else "card", "source_label_zh" to if (a.manual != null) "老師" else "拍卡",
        "source_label_en" to if (a.manual != null) "Teacher" else "Card",
        "teacher_confirmed" to (reviews[reviewKey(s.classcode, date, period)] != null),
        "has_teacher_update" to (a.manual != null), "updated_at" to iso(a.updated), "version" to a.version,
    )
}

private fun School.registerDevice(c: Call, session: Session): Any {
    val fcm = c.need("token")
    val existing = devices.firstOrNull { it.session == session.token && it.fcm == fcm }
    val device = existing ?: Device(nextId(), session.token, fcm, "android", "", "", "", true, now()).also { devices += it }
    device.apply {
        platform = c.arg("platform") ?: platform; locale = c.arg("locale") ?: locale; appVersion = c.arg("app_version") ?: appVersion
        deviceId = c.arg("device_id") ?: deviceId; cardTaps = c.json.bool("card_tap_notifications_enabled") ?: cardTaps; lastSeen = now()
    }
    return obj(
        "ok" to true, "created" to (existing == null),
        "device" to obj(
            "id" to device.id, "platform" to device.platform, "locale" to device.locale, "app_version" to device.appVersion,
            "is_active" to true, "last_seen_at" to iso(device.lastSeen),
        ),
    )
}

private fun School.unregisterDevice(c: Call, session: Session): Any {
    val fcm = c.need("token")
    return obj("ok" to true, "removed" to devices.removeIf { it.session == session.token && it.fcm == fcm })
}
