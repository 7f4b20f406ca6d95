// Stand-in seed data (not part of the app): the school that the stand-in server (StubServer.kt)
// starts with. Dates are relative to the day it starts; everything the server answers is computed
// from this state as it changes.
//
// Accounts:
//  - Parents sign in with a student number and a contact on file (one-time code, read it from
//    GET /_office/otp?contact=...): 240103 and 220507 share chan.family@mail.example / 91230001.
//  - Students sign in with Google as <student number>@students.school.example.
//  - Teachers: ctm@school.example (approver for S.1-S.3, record admin, class teacher of 1A,
//    assignment boards, in charge of Drama and Chess); lml@school.example (a plain teacher).
package hk.edu.alrolio.adminplatform.stubs

import java.time.LocalDate
import java.time.LocalTime
import java.time.MonthDay

internal val SUBJECTS = mapOf(
    "ENG" to ("English Language" to "英國語文"), "CHI" to ("Chinese Language" to "中國語文"), "MAT" to ("Mathematics" to "數學"),
    "ISC" to ("Integrated Science" to "綜合科學"), "HIS" to ("History" to "歷史"), "GEO" to ("Geography" to "地理"),
    "PE" to ("Physical Education" to "體育"), "MUS" to ("Music" to "音樂"), "VA" to ("Visual Arts" to "視覺藝術"), "CLP" to ("Class Period" to "班主任課"),
)

/** Class to its six cycle days, eight periods each. */
internal val TIMETABLE = mapOf(
    "1A" to listOf(
        "ENG MAT CHI ISC PE PE MUS CLP", "CHI ENG MAT VA VA HIS ISC ENG", "MAT CHI ENG GEO ISC MUS PE PE",
        "ENG ENG CHI MAT HIS GEO VA CLP", "CHI MAT ISC ENG MUS HIS GEO MAT", "MAT CHI ENG ENG ISC VA PE CLP",
    ),
    "1B" to listOf(
        "CHI ENG MAT PE PE ISC CLP MUS", "ENG MAT VA VA CHI ISC HIS GEO", "MAT ENG CHI ISC GEO PE PE MUS",
        "CHI MAT ENG ENG GEO HIS CLP VA", "ENG CHI MAT ISC HIS MUS MAT GEO", "ENG MAT CHI ISC ENG PE VA CLP",
    ),
    "2A" to listOf(
        "MAT ENG CHI HIS ISC ISC VA CLP", "ENG CHI MAT GEO PE PE MUS ENG", "CHI MAT ENG ENG HIS VA ISC GEO",
        "MAT CHI ISC ENG PE PE GEO CLP", "ENG MAT CHI HIS MUS VA ISC CHI", "CHI ENG MAT GEO ISC HIS MUS CLP",
    ),
    "3A" to listOf(
        "CHI MAT ENG GEO HIS VA PE PE", "MAT ENG CHI ISC ISC MUS GEO CLP", "ENG CHI MAT HIS VA PE PE ENG",
        "CHI ENG MAT ISC GEO MUS HIS CLP", "MAT ENG CHI ENG ISC GEO VA MAT", "ENG CHI MAT HIS MUS ISC PE CLP",
    ),
)

/** Who teaches a subject: "SUBJECT" for the default, "CLASS SUBJECT" where a class differs; CLP is the class teacher's. */
internal val SUBJECT_TEACHERS = mapOf(
    "ENG" to "CTM", "MAT" to "LML", "CHI" to "WKH", "ISC" to "SYY", "HIS" to "WKH", "GEO" to "HPL", "PE" to "HPL", "MUS" to "LML", "VA" to "SYY",
    "1B MAT" to "SYY", "2A ENG" to "SYY", "2A HIS" to "CTM", "2A ISC" to "HPL", "3A MAT" to "HPL", "3A GEO" to "CTM",
)
internal val SUBJECT_ROOMS = mapOf("ISC" to "LAB", "MUS" to "MR", "VA" to "AR", "PE" to "PG")
/** Lessons whose teacher is not mapped yet: "class/day/period". */
internal val UNMAPPED = setOf("3A/6/7")

internal val BELLS_NORMAL = listOf(
    Triple(null, "Morning Devotion", "08:00" to "08:15"), Triple(1, "Period 1", "08:15" to "08:55"), Triple(2, "Period 2", "08:55" to "09:35"),
    Triple(null, "Recess", "09:35" to "09:50"), Triple(3, "Period 3", "09:50" to "10:30"), Triple(4, "Period 4", "10:30" to "11:10"),
    Triple(5, "Period 5", "11:10" to "11:50"), Triple(null, "Lunch", "11:50" to "12:50"), Triple(6, "Period 6", "12:50" to "13:30"),
    Triple(7, "Period 7", "13:30" to "14:10"), Triple(8, "Period 8", "14:10" to "14:50"),
)
internal val BELLS_HALF = listOf(
    Triple(null, "Morning Devotion", "08:00" to "08:15"), Triple(1, "Period 1", "08:15" to "08:45"), Triple(2, "Period 2", "08:45" to "09:15"),
    Triple(null, "Recess", "09:15" to "09:30"), Triple(3, "Period 3", "09:30" to "10:00"), Triple(4, "Period 4", "10:00" to "10:30"),
    Triple(5, "Period 5", "10:30" to "11:00"),
)

/** code, label, (cut-off on a full day, on a half day or null when not offered) */
internal val SUMMON_TIMESLOTS = listOf(
    Triple("recess", "Recess", "09:20" to "09:00"), Triple("lunch", "Lunch", "11:30" to null), Triple("after_school", "After school", "14:30" to "10:45"),
)
internal val SUMMON_MEETING_TIMES = listOf("start" to "At the start of the break", "after_5" to "5 minutes after the bell", "Other" to "Other")
internal val SUMMON_VENUES = listOf("general_office" to "General Office", "staff_room" to "Staff Room", "discipline_office" to "Discipline Office", "other" to "Other")
internal val SUMMON_TEMPLATES = listOf("Please come to see me.", "Please bring your homework.", "Please bring your handbook.")

internal val EMERGENCY_TYPES = listOf(
    listOf("medical", "Medical emergency", "醫療緊急", "medical_services"), listOf("fight", "Fight", "打架", "sports_kabaddi"),
    listOf("fire", "Fire or smoke", "火警或冒煙", "local_fire_department"), listOf("student_missing", "Student missing", "學生失蹤", "person_search"),
    listOf("security", "Intruder or security", "保安事故", "shield"), listOf("other", "Other", "其他", "help"),
)
internal val EXAM_SUBJECTS = listOf("English Language", "Chinese Language", "Mathematics", "Integrated Science", "History", "Geography")
/** How many ECAs a student may join. */
internal const val MAX_ECAS = 3
internal val SOS_STATUS = mapOf("open" to "Sent to office", "acknowledged" to "Acknowledged", "done" to "Settled")

private fun md(s: String): MonthDay = MonthDay.parse("--$s")

internal fun School.loadSeed() {
    holidays += listOf(
        Triple(md("10-01"), md("10-01"), "National Day"), Triple(md("10-29"), md("10-29"), "Chung Yeung Festival"),
        Triple(md("12-22"), md("01-01"), "Christmas holidays"), Triple(md("01-27"), md("02-04"), "Lunar New Year holidays"),
        Triple(md("04-03"), md("04-11"), "Easter holidays"), Triple(md("05-01"), md("05-01"), "Labour Day"),
        Triple(md("07-01"), md("07-01"), "HKSAR Establishment Day"), Triple(md("07-16"), md("08-31"), "Summer holidays"),
    )
    examPeriods += listOf(Triple(md("01-12"), md("01-16"), "First Term Examination"), Triple(md("06-08"), md("06-12"), "Second Term Examination"))
    events += listOf(
        Triple(1, md("09-01"), "First day of school"), Triple(2, md("11-14"), "Sports Day"), Triple(3, md("12-19"), "Christmas celebration"),
        Triple(4, md("03-14"), "Parents' Day"), Triple(5, md("06-30"), "Speech Day"), Triple(6, md("07-15"), "Last day of school"),
    )

    val chan = listOf("chan.family@mail.example") to listOf("85291230001")
    students += listOf(
        Student(1, "240103", "CHAN Siu Ming", "陳小明", "1A", 3, "240103@students.school.example", chan.first, chan.second, colour = 0x5B8DEF),
        Student(2, "220507", "CHAN Siu Wai", "陳小慧", "3A", 5, "220507@students.school.example", chan.first, chan.second, colour = 0xE0679A),
        Student(3, "240112", "WONG Ka Yan", "黃嘉欣", "1A", 12, "240112@students.school.example", listOf("wong.parent@mail.example"), listOf("85291230002"), sen = true, colour = 0x4DB6AC),
        Student(4, "240205", "LEUNG Tsz Hin", "梁子軒", "1B", 5, "240205@students.school.example", listOf("leung.hk@mail.example"), listOf("85291230003"), subsidy = true, colour = 0xF2A541),
        Student(5, "240221", "LAM Hoi Ying", "林凱盈", "1B", 21, "240221@students.school.example", listOf("lam.parent@mail.example"), listOf("85291230006"), colour = 0x9575CD),
        Student(6, "230301", "HO Wing Sze", "何詠詩", "2A", 1, "230301@students.school.example", listOf("ho.parent@mail.example"), listOf("85291230004"), colour = 0x81C784),
        Student(7, "230318", "CHEUNG Chun Kit", "張俊傑", "2A", 18, "230318@students.school.example", listOf("cheung.parent@mail.example"), listOf("85291230005"), colour = 0xA1887F),
        Student(8, "220511", "NG Man Hon", "吳文瀚", "3A", 11, "220511@students.school.example", listOf("ng.parent@mail.example"), listOf("85291230007"), colour = 0x64B5F6),
    )
    teachers += listOf(
        Teacher(1, "CTM", "Mr CHAN Tai Man", "陳大文", "ctm@school.example", formLevels = listOf(1, 2, 3), recordAdmin = true, board = true, s1Board = true),
        Teacher(2, "LML", "Ms LEE Mei Ling", "李美玲", "lml@school.example"),
        Teacher(3, "WKH", "Mr WONG Kwok Hung", "黃國雄", null), Teacher(4, "SYY", "Ms SIU Yuen Yee", "蕭婉儀", null),
        Teacher(5, "HPL", "Mr HO Pak Lun", "何柏麟", null),
    )
    classes += listOf("1A" to ("CTM" to null), "1B" to ("SYY" to null), "2A" to ("WKH" to "HPL"), "3A" to ("HPL" to null))
    rooms += listOf(
        Room(1, "R101", "Room 101", "classroom", "1/F", 40, "1A"), Room(2, "R102", "Room 102", "classroom", "1/F", 40, "1B"),
        Room(3, "R201", "Room 201", "classroom", "2/F", 40, "2A"), Room(4, "R301", "Room 301", "classroom", "3/F", 40, "3A"),
        Room(5, "LAB", "Science Laboratory", "laboratory", "2/F", 36), Room(6, "MR", "Music Room", "special room", "3/F", 40),
        Room(7, "AR", "Art Room", "special room", "3/F", 36), Room(8, "HALL", "School Hall", "hall", "G/F", 600),
        Room(9, "LIB", "Library", "library", "1/F", 80), Room(10, "PG", "Playground", "outdoor", "G/F", 800),
    )

    misconducts += listOf(
        Misconduct(1, "Discipline", "紀律", "Punctuality", "守時", "Late for school", "遲到", 0, 0, null, false, quickOrder = 1, asCount = true, every = 3, penalty = 1),
        Misconduct(2, "Discipline", "紀律", "Uniform", "校服儀容", "Improper uniform", "校服不整", 0, 1, null, false, quickOrder = 2),
        Misconduct(3, "Discipline", "紀律", "Homework", "功課", "Missing homework", "欠交功課", 0, 0, null, false, quickOrder = 3, asCount = true, every = 5, penalty = 1),
        Misconduct(4, "Discipline", "紀律", "Behaviour", "行為", "Disruptive behaviour in class", "課堂滋擾", 1, 3, 1, true),
        Misconduct(5, "Serious misconduct", "嚴重違規", "Behaviour", "行為", "Fighting", "打架", 3, 9, 3, true, remarks = true),
        Misconduct(6, "Serious misconduct", "嚴重違規", "Property", "公物", "Damaging school property", "損毀公物", 2, 6, 2, true),
        Misconduct(7, "Discipline", "紀律", "Devices", "電子產品", "Using a mobile phone without permission", "未經許可使用手機", 1, 2, 1, false, quickOrder = 4),
    )
    // student number, item, consequence, days ago, status, recorded by, remarks
    listOf(
        listOf("240103", 1, "W", 20, "approved", "CTM", ""), listOf("240103", 1, "W", 9, "approved", "CTM", ""),
        listOf("240103", 2, "W", 15, "approved", "CTM", "Wearing trainers."), listOf("240103", 4, "1", 30, "approved", "LML", "Talking during a test."),
        listOf("240112", 3, "W", 5, "approved", "LML", "Maths workbook."), listOf("240112", 4, "2", 2, "pending", "LML", "Shouting in class."),
        listOf("240205", 5, "3", 1, "pending", "LML", "Pushed a classmate during recess."),
        listOf("230301", 7, "1", 12, "approved", "LML", ""), listOf("220507", 1, "W", 40, "approved", "CTM", ""),
        listOf("230318", 6, "2", 25, "approved", "CTM", "Broke a chair."), listOf("240221", 2, "W", 3, "approved", "LML", "No school tie."),
    ).forEach { (number, item, consequence, ago, status, by, remarks) ->
        val at = now().minusDays((ago as Int).toLong())
        records += Rec(nextId(), studentByNumber(number as String)!!.id, item as Int, consequence as String, -(consequence.toIntOrNull() ?: 0),
            at.toLocalDate(), at, remarks as String, teacherByCode(by as String)!!.id, status as String,
            approvedBy = if (status == "approved") 1 else null, approvedAt = if (status == "approved") at.plusHours(2) else null)
    }

    ecaApplication = today().minusDays(14)..today().plusDays(30)
    ecaPayment = today().minusDays(14)..today().plusDays(45)
    ecas += listOf(
        Eca(1, "M01", "Choir", "合唱團", listOf("MON"), 40, 300, 1..6, "LML"),
        Eca(2, "M02", "Orchestra", "管弦樂團", listOf("WED"), 30, 800, 1..6, "LML"),
        Eca(3, "S01", "Basketball Team", "籃球隊", listOf("MON", "THU"), 20, 450, 1..6, "HPL"),
        Eca(4, "S02", "Swimming Team", "游泳隊", listOf("FRI"), 20, 600, 2..6, "HPL"),
        Eca(5, "A01", "Drama Club", "戲劇學會", listOf("TUE"), 25, 350, 1..6, "CTM"),
        Eca(6, "C01", "Chess Club", "棋藝學會", listOf("THU"), 30, 0, 1..6, "CTM", selfEnrol = false),
        Eca(7, "X01", "External Music / Sports Training", "校外音樂／體育訓練", emptyList(), 200, 0, 1..3, "CTM", exemption = true),
    )
    listOf("240103" to 1, "240103" to 6, "220507" to 2, "220507" to 5, "230301" to 3, "240205" to 1, "240205" to 5, "240112" to 6, "230318" to 3)
        .forEach { (number, eca) -> enrolments += Enrol(nextId(), studentByNumber(number)!!.id, eca, eca == 6, false, now().minusDays(10)) }

    customGroups += listOf(CustomGroup(1, "1A prefects", 1, false, listOf(1, 3)), CustomGroup(2, "Choir members", 2, true, listOf(1, 4)))

    // Card taps on every school day of the year so far: in about 07:40, out 15:40; 230318 is away
    // today and a week ago, 240205 was late on the last school day.
    val days = generateSequence(LocalDate.of(yearOf(today()), 9, 1)) { it.plusDays(1) }.takeWhile { it <= today() }.filter { day(it).school }.toList()
    val previous = lastSchoolDay(today())
    for (d in days) students.forEachIndexed { i, s ->
        if (s.number == "230318" && (d == today() || d == today().minusDays(7))) return@forEachIndexed
        val late = s.number == "240205" && d == previous
        val arrive = d.atTime(if (late) LocalTime.of(8, 7) else LocalTime.of(7, 35).plusMinutes(i * 3L)).atZone(HK)
        val leave = d.atTime(15, 40).atZone(HK)
        if (arrive.isBefore(now())) taps += Tap(nextId(), s.id, arrive, "in", "Main gate (in)", false)
        if (!day(d).half && leave.isBefore(now())) taps += Tap(nextId(), s.id, leave, "out", "Main gate (out)", false)
    }

    val welcome = ("Welcome to the new term" to "Please check the school calendar for this term's events.") to ("新學期快樂" to "請查閱校曆了解本學期活動。")
    students.forEach { s -> listOf("parent", "student").forEach { message(it, s.id, "school_broadcast", welcome.first, welcome.second, 1, "all", "Everyone") } }
    teachers.filter { it.email != null }.forEach {
        message("teacher", it.id, "school_broadcast", "Staff meeting" to "Staff meeting in the School Hall on Friday at 15:45.",
            "教職員會議" to "星期五 15:45 於禮堂舉行教職員會議。", 2, "teachers", "All staff")
    }

    val boardDay = if (day(today()).school) today() else lastSchoolDay(today())
    posts += Post(nextId(), boardDay, "1A", solidPng(64, 0xE0C060), "image/png", "homework-1A.png", "Mr CHAN Tai Man", now(), token(12))

    val next = schoolDays(today(), 1).first()
    timetableChanges += listOf(TimetableChange(next, "1A", 1, "Room changed", "LIB"), TimetableChange(next, "1B", 2, "Substitution", "WKH"))

    batches += Batch(java.util.UUID.randomUUID().toString(), 1, listOf(1), lastSchoolDay(today()), "lunch", "At the start of the break", "staff_room", "",
        "Please bring your English workbook.", now().minusDays(2))

    val ticket = Ticket(nextId(), "SOS-${today().minusDays(1).format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE)}-1", 1, "medical", 1, "", null,
        "A student felt dizzy after PE.", now().minusDays(1), now().minusDays(1))
    tickets += ticket
    sosEvent(ticket, "created", false, "Mr CHAN Tai Man", ticket.remark)
    ticket.acknowledged = now()
    sosEvent(ticket, "status_change", true, "General Office", "The school nurse is on the way.", to = "acknowledged")
    ticket.settled = now()
    ticket.resolution = "The student rested in the medical room and went home with a parent."
    sosEvent(ticket, "status_change", true, "General Office", ticket.resolution, to = "done")
}

private operator fun <T> List<T>.component6() = this[5]
private operator fun <T> List<T>.component7() = this[6]
