// Stand-in for the school API's ECA part (not part of the app): overview, schedule, enrolment
// (limits, day clashes that a parent may force, pre-selected ECAs, form minimum rules), the
// external-training exemption declaration, and fee payment through a stand-in FPS gateway whose
// money arrives only when the office says so (/_office/payments/paid) and is seen on a sync.
package hk.edu.alrolio.adminplatform.stubs

import java.time.LocalDate
import java.time.ZonedDateTime
import java.util.Base64

/**
 * Holds the ECA catalogue entries, enrolments, exemption declarations and payments in the School's
 * lists, and works out the whole parent view again on every ecaState call. That call also marks
 * overdue pending payments as expired, so any route that reads state has this side effect. Each
 * route checks its rules and either throws a Fail carrying the current state or changes the lists,
 * then returns the fresh state. A payment only becomes paid when a status call with sync=1 finds
 * that the office route set gatewayPaid.
 */
internal class Eca(
    val id: Int, val code: String, val nameEn: String, val nameZh: String, val days: List<String>, val max: Int, val fee: Int,
    val forms: IntRange, val tic: String, val selfEnrol: Boolean = true, val exemption: Boolean = false,
    val start: String = "15:45", val end: String = "17:15",
) {
    fun meets(d: LocalDate) = d.dayOfWeek.name.take(3) in days
    fun name(english: Boolean) = if (english) nameEn else nameZh
}
internal class Enrol(val id: Int, val student: Int, val eca: Int, val preselected: Boolean, val forced: Boolean, val added: ZonedDateTime)
internal class Exemption(val student: Int, val trigger: String, val fields: Map<String, String>, val proof: Part, val signature: ByteArray, val at: ZonedDateTime)
internal class Payment(
    val id: Int, val student: Int, val amount: Int, val method: String, val created: ZonedDateTime, val expires: ZonedDateTime,
    val appToAppToken: String?, var status: String = "pending", var gatewayPaid: Boolean = false, var paidAt: ZonedDateTime? = null,
)

internal fun School.meetings(e: Eca): List<LocalDate> {
    val start = LocalDate.of(yearOf(today()), 9, 1)
    return generateSequence(start) { it.plusDays(1) }.takeWhile { it < start.plusMonths(10).plusDays(14) }
        .filter { e.meets(it) && day(it).school && !day(it).half }.toList()
}

private fun School.enrolled(s: Student) = enrolments.filter { it.student == s.id }.map { it to ecas.first { e -> e.id == it.eca } }

internal fun School.invoice(s: Student): List<Map<String, Any?>> {
    val sibling = students.any { it != s && it.parentEmails.intersect(s.parentEmails.toSet()).isNotEmpty() }
    return enrolled(s).filter { it.second.fee > 0 }.map { (_, e) ->
        val discount = if (sibling) e.fee / 10 else 0
        val form6 = if (s.form == 6) e.fee / 5 else 0
        val subsidy = if (s.subsidy) (e.fee - discount - form6) / 2 else 0
        obj(
            "eca_id" to e.id, "eca_code" to e.code, "eca_name" to e.nameEn, "days" to e.days, "base_fee" to money(e.fee),
            "discount_amount" to money(discount), "form6_discount_amount" to money(form6), "subsidy_amount" to money(subsidy),
            "total_discount_amount" to money(discount + form6 + subsidy), "net_fee" to money(e.fee - discount - form6 - subsidy),
        )
    }
}

private fun Map<String, Any?>.amount(key: String) = (get(key) as String).substringBefore('.').toInt()

internal fun School.ecaState(s: Student, c: Call): Map<String, Any?> {
    val english = c.english
    payments.filter { it.status == "pending" && it.expires.isBefore(now()) }.forEach { it.status = "expired" }
    val mine = enrolled(s)
    val rows = invoice(s)
    val base = rows.sumOf { it.amount("base_fee") }
    val due = rows.sumOf { it.amount("net_fee") }
    val paid = payments.filter { it.student == s.id && it.status == "paid" }.sumOf { it.amount }
    val latest = payments.lastOrNull { it.student == s.id }
    val status = when {
        due == 0 -> "no_fee"
        paid >= due -> "paid"
        latest?.status == "pending" -> "pending"
        paid > 0 -> "partial"
        else -> "unpaid"
    }
    val application = today() in ecaApplication
    val payment = today() in ecaPayment
    val taken = mine.flatMap { it.second.days }.distinct()
    val codes = mine.map { it.second.code }
    val rule = minimumRule(s, codes)
    val exemptionFor = ecas.firstOrNull { it.exemption }
    return obj(
        "student" to obj("classcode" to s.classcode, "no" to s.no.toString(), "ename" to s.ename),
        "current_count" to mine.size, "max_ecas" to MAX_ECAS, "can_edit" to (application && paid == 0),
        "is_application_period" to application, "is_payment_period" to payment, "is_paid" to (due > 0 && paid >= due),
        "can_view_schedule" to (status == "paid" || status == "no_fee" && mine.isNotEmpty()), "days_taken" to taken,
        "exemption" to exemptionFor?.let { exemptionJson(s, it) },
        "minimum_rule" to rule?.let { (key, en, zh) ->
            val fulfilled = ruleMet(s, codes)
            obj(
                "key" to key, "form" to s.form, "requirement" to if (english) en else zh, "requirement_en" to en, "requirement_zh" to zh,
                "fulfilled" to fulfilled, "status" to if (fulfilled) "fulfilled" else "pending",
                "status_label_en" to if (fulfilled) "Fulfilled" else "Not yet fulfilled", "status_label_zh" to if (fulfilled) "已符合" else "未符合",
            )
        },
        "introduction_documents" to listOf(
            obj(
                "id" to 1, "category" to "guide", "title" to c.tr("ECA guide", "課外活動簡介"), "title_en" to "ECA guide", "title_zh" to "課外活動簡介",
                "filename" to "eca-guide.pdf", "pdf_url" to "${c.base}media/eca/guide.pdf", "updated_at" to "${yearOf(today())}-08-20T09:00:00+08:00",
            ),
        ),
        "enrolled_ecas" to mine.map { (en, e) ->
            obj(
                "id" to en.id, "enrollment_id" to en.id, "eca_id" to e.id, "eca_code" to e.code, "eca_name" to e.name(english),
                "eca_name_en" to e.nameEn, "eca_name_zh" to e.nameZh, "days" to e.days, "is_preselected" to en.preselected,
                "net_fee" to (rows.firstOrNull { it["eca_id"] == e.id }?.get("net_fee") ?: money(0)),
            )
        },
        "available_ecas" to ecas.filter { e -> s.form in e.forms && e.selfEnrol && mine.none { it.second == e } }.map { e ->
            val count = enrolments.count { it.eca == e.id }
            obj(
                "id" to e.id, "eca_code" to e.code, "eca_name" to e.name(english), "eca_name_en" to e.nameEn, "eca_name_zh" to e.nameZh,
                "days" to e.days, "current_entries" to count, "max_participants" to e.max, "is_full" to (count >= e.max),
                "requires_exemption" to e.exemption,
            )
        },
        "total_fee_base" to money(base), "discount_total" to money(base - due), "total_fee_due" to money(due),
        "paid_amount" to money(paid), "outstanding_amount" to money(maxOf(0, due - paid)), "payment_status" to status,
        "payment_status_label" to when (status) {
            "no_fee" -> c.tr("No fee", "毋須繳費"); "paid" -> c.tr("Paid", "已繳費"); "pending" -> c.tr("Awaiting payment", "等待付款")
            "partial" -> c.tr("Partly paid", "部分已繳"); else -> c.tr("Unpaid", "未繳費")
        },
        "can_pay_now" to (payment && due > paid), "gateway_provider" to "hkt", "gateway_provider_label" to "HKT Payment",
        "gateway_hkt_methods" to listOf(obj("value" to "hkt_fps", "label" to "FPS")),
        "latest_payment" to latest?.let(::paymentJson),
        "latest_success_payment" to payments.lastOrNull { it.student == s.id && it.status == "paid" }?.let(::paymentJson),
        "invoice_rows" to rows,
    )
}

private fun minimumRule(s: Student, codes: List<String>): Triple<String, String, String>? = when (s.form) {
    1 -> Triple("s1_music", "S.1 rule: S.1 students must join at least one music ECA (M*).", "中一學生須參加最少一項音樂課外活動（M*）。")
    2 -> Triple("s2_music_sports", "S.2 rule: S.2 students must join at least one music (M*) or sports (S*) ECA.", "中二學生須參加最少一項音樂（M*）或體育（S*）課外活動。")
    3 -> Triple("s3_any", "S.3 rule: S.3 students must join at least one ECA.", "中三學生須參加最少一項課外活動。")
    else -> null
}

private fun School.ruleMet(s: Student, codes: List<String>): Boolean {
    val external = codes.any { code -> ecas.any { it.code == code && it.exemption } }
    return when (s.form) {
        1 -> external || codes.any { it.startsWith("M") }
        2 -> external || codes.any { it.startsWith("M") || it.startsWith("S") }
        3 -> codes.isNotEmpty()
        else -> true
    }
}

private fun School.exemptionJson(s: Student, trigger: Eca): Map<String, Any?> {
    val x = exemptions[s.id]
    val start = yearOf(today())
    return obj(
        "trigger_eca_code" to (x?.trigger ?: trigger.code), "training_kind" to "music_sports",
        "training_name_en" to x?.fields?.get("training_activity"), "training_name_zh" to x?.fields?.get("training_activity"),
        "academic_year" to yearName(start), "valid_from" to "$start-09-01", "valid_to" to "${start + 1}-08-31",
        "submitted" to (x != null), "submitted_at" to iso(x?.at), "acknowledgement" to if (x != null) "1" else null,
        "student" to obj("student_number" to s.number, "english_name" to s.ename, "chinese_name" to s.cname, "classcode" to s.classcode, "class_number" to s.no),
    )
}

/**
 * The qr_code value is plain pipe-joined text, not the EMV-format payload that real FPS QR codes
 * carry, so a banking app cannot scan it. The expiry, cancellation and paid states are tracked
 * only in this process.
 */
internal fun paymentJson(p: Payment) = obj(
    "id" to p.id, "reference" to "ECA-${p.id}", "status" to p.status, "amount" to money(p.amount), "currency" to "HKD",
    "method" to p.method, "qr_code" to "FPS|STAND-IN|ECA-${p.id}|${money(p.amount)}", "created_at" to iso(p.created),
    "expires_at" to iso(p.expires), "paid_at" to iso(p.paidAt),
    // The bank app's link for an app-to-app payment, in the gateway's UAT form; nothing here fetches it.
    "fps_app_to_app" to p.appToAppToken?.let {
        obj("url" to "https://fps.uathktmerchantservices.com/web/fpsa2a/getPaymentDetails?token=$it", "callback_url" to null, "environment" to "uat")
    },
)

private fun School.ecaFail(c: Call, s: Student, status: Int, message: String, vararg extra: Pair<String, Any?>): Nothing =
    throw Fail(status, message, mapOf("state" to ecaState(s, c), "can_force" to false, "clash_days" to emptyList<String>()) + extra)

internal fun Router.ecaApi(school: School) = with(school) {
    get("/erecord/api/v1/parent/me/eca/overview/") { c -> obj("ok" to true, "state" to ecaState(studentOf(c), c)) }

    get("/erecord/api/v1/parent/me/eca/schedule/") { c ->
        val s = studentOf(c)
        val state = ecaState(s, c)
        val mine = enrolled(s)
        val slots = mine.flatMap { (en, e) -> meetings(e).map { Triple(en, e, it) } }.sortedBy { it.third }
        obj(
            "ok" to true,
            "schedule" to obj(
                "academic_year" to obj("label" to yearName(yearOf(today())), "start_date" to "${yearOf(today())}-09-01", "end_date" to "${yearOf(today()) + 1}-08-31"),
                "ecas" to mine.map { (_, e) -> obj("eca_code" to e.code, "eca_name" to e.name(c.english), "eca_name_en" to e.nameEn, "eca_name_zh" to e.nameZh) },
                "can_view" to state["can_view_schedule"],
                "rows" to if (state["can_view_schedule"] != true) emptyList() else slots.map { (en, e, d) ->
                    val clash = slots.filter { it.third == d && it.second != e }.map { it.second.code }
                    val mark = ecaMarks["${slotId(e, d)}/${s.id}"]?.status.orEmpty()
                    obj(
                        "slot_id" to slotId(e, d), "eca_id" to e.id, "eca_code" to e.code, "eca_name" to e.name(c.english),
                        "eca_name_en" to e.nameEn, "eca_name_zh" to e.nameZh, "meeting_date" to d.toString(), "day" to d.dayOfWeek.name.take(3),
                        "start_time" to e.start, "end_time" to e.end, "has_clash" to clash.isNotEmpty(), "clash_with" to clash,
                        "attendance_label" to if (mark.isEmpty()) null else statusLabel(mark, c.english), "attendance_short" to mark.ifEmpty { null },
                        "google_url" to null, "added_at" to iso(en.added), "added_on" to en.added.toLocalDate().toString(),
                    )
                },
                "payment" to if (c.q("include_payment") == "0") null else obj(
                    *listOf("total_fee_base", "discount_total", "total_fee_due", "paid_amount", "outstanding_amount", "payment_status_label", "can_pay_now")
                        .map { it to state[it] }.toTypedArray(),
                    "payment_start" to ecaPayment.start.toString(), "payment_end" to ecaPayment.endInclusive.toString(),
                ),
            ),
        )
    }

    post("/erecord/api/v1/parent/me/eca/enrollment/action/") { c ->
        val s = studentOf(c)
        val closed = "Application period is closed. You can still view your enrolled ECAs but cannot change them now."
        when (c.arg("action")?.trim()) {
            "enroll" -> {
                val e = c.json.int("eca_id")?.let { id -> ecas.firstOrNull { it.id == id } } ?: ecaFail(c, s, 400, "Missing ECA ID.")
                val mine = enrolled(s)
                if (today() !in ecaApplication || payments.any { it.student == s.id && it.status == "paid" }) ecaFail(c, s, 400, closed, "code" to "closed")
                if (mine.any { it.second == e }) ecaFail(c, s, 400, "You are already enrolled in ${e.nameEn}.", "code" to "already_enrolled")
                if (s.form !in e.forms || !e.selfEnrol) ecaFail(c, s, 400, "${e.nameEn} is not available for your self-enrollment profile.", "code" to "not_eligible")
                if (enrolments.count { it.eca == e.id } >= e.max) ecaFail(c, s, 400, "${e.nameEn} is full.", "code" to "full")
                if (mine.size >= MAX_ECAS) ecaFail(c, s, 400, "You can enroll in at most $MAX_ECAS ECAs.", "code" to "max_reached")
                if (e.exemption && exemptions[s.id] == null) ecaFail(
                    c, s, 400, "${e.nameEn} requires an external music / sports training exemption declaration first.",
                    "code" to "exemption_required", "exemption" to exemptionJson(s, e),
                )
                val clash = e.days.filter { d -> mine.any { d in it.second.days } }
                val force = c.json.bool("force") == true
                if (clash.isNotEmpty() && !force) ecaFail(
                    c, s, 409, "Time clash detected on: ${clash.joinToString(", ")}. You can still proceed if needed.",
                    "code" to "clash", "can_force" to true, "clash_days" to clash,
                )
                enrolments += Enrol(nextId(), s.id, e.id, false, clash.isNotEmpty(), now())
                val note = if (clash.isNotEmpty()) " Saved with clash override." else ""
                obj(
                    "ok" to true, "code" to "enrolled", "message" to "Enrolled in ${e.nameEn}.$note", "message_en" to "Enrolled in ${e.nameEn}.$note",
                    "message_zh" to "已報名 ${e.nameZh}${if (note.isEmpty()) "" else "（已按指示保留時間衝突）"}。", "clash_days" to clash, "can_force" to false, "exemption" to null, "state" to ecaState(s, c),
                )
            }
            "unenroll" -> {
                val id = c.json.int("enroll_id") ?: ecaFail(c, s, 400, "Missing enrollment ID.")
                val en = enrolments.firstOrNull { it.id == id && it.student == s.id } ?: ecaFail(c, s, 404, "Enrollment not found.")
                val e = ecas.first { it.id == en.eca }
                if (today() !in ecaApplication || payments.any { it.student == s.id && it.status == "paid" }) ecaFail(c, s, 400, closed, "code" to "closed")
                if (en.preselected) ecaFail(c, s, 400, "${e.nameEn} was pre-selected by the school and cannot be unenrolled.", "code" to "preselected")
                val rest = enrolled(s).filter { it.first != en }.map { it.second.code }
                if (ruleMet(s, enrolled(s).map { it.second.code }) && !ruleMet(s, rest)) ecaFail(c, s, 400, minimumRule(s, rest)!!.second, "code" to "minimum_rule")
                enrolments.remove(en)
                obj(
                    "ok" to true, "code" to "unenrolled", "message" to "Unenrolled from ${e.nameEn}.", "message_en" to "Unenrolled from ${e.nameEn}.",
                    "message_zh" to "已取消報名 ${e.nameZh}。", "clash_days" to emptyList<String>(), "can_force" to false, "exemption" to null, "state" to ecaState(s, c),
                )
            }
            else -> ecaFail(c, s, 400, "Unsupported action.")
        }
    }

    post("/erecord/api/v1/parent/me/eca/exemption/") { c ->
        val s = studentOf(c)
        val trigger = c.need("trigger_eca_code")
        if (ecas.none { it.code == trigger && it.exemption }) throw Fail(400, "$trigger does not take an exemption declaration.")
        val fields = listOf("training_activity", "institute_organization", "instructor_coach_name", "training_mode", "parent_guardian_name")
            .associateWith { c.need(it) } + ("training_mode_other" to c.arg("training_mode_other").orEmpty())
        if (fields["training_mode"] == "other" && fields["training_mode_other"].isNullOrBlank()) throw Fail(400, "Please describe the training mode.")
        if (c.arg("acknowledgement")?.trim() != "1") throw Fail(400, "Please confirm the acknowledgement.")
        val signature = c.arg("signature_data_url").orEmpty().removePrefix("data:image/png;base64,")
            .let { runCatching { Base64.getDecoder().decode(it.trim()) }.getOrNull() }
            ?.takeIf { it.size > 8 && it[1] == 'P'.code.toByte() && it[2] == 'N'.code.toByte() && it[3] == 'G'.code.toByte() }
            ?: throw Fail(400, "Please sign the declaration.")
        val proof = c.parts["proof_file"]?.takeIf { it.bytes.isNotEmpty() } ?: throw Fail(400, "Please attach proof of the training.")
        exemptions[s.id] = Exemption(s.id, trigger, fields, proof, signature, now())
        obj(
            "ok" to true, "message" to c.tr("Exemption declaration received.", "已收到豁免聲明。"),
            "exemption" to exemptionJson(s, ecas.first { it.code == trigger }), "state" to ecaState(s, c),
        )
    }

    post("/erecord/api/v1/parent/me/eca/payment/initiate/") { c ->
        val s = studentOf(c)
        val state = ecaState(s, c)
        if (state["is_payment_period"] != true) throw Fail(400, c.tr("The payment period is closed.", "繳費期已結束。"))
        val outstanding = (state["outstanding_amount"] as String).substringBefore('.').toInt()
        if (outstanding <= 0) throw Fail(400, c.tr("There is nothing to pay.", "沒有需要繳付的費用。"))
        val method = c.arg("payment_method")?.trim()?.lowercase()?.ifEmpty { null } ?: "hkt_fps"
        if (method != "hkt_fps") throw Fail(400, "Unsupported payment method.")
        payments.filter { it.student == s.id && it.status == "pending" }.forEach { it.status = "cancelled" }
        val payment = Payment(nextId(), s.id, outstanding, method, now(), now().plusMinutes(15), if (c.json.bool("fps_app_to_app") == true) token() else null)
        payments += payment
        obj(
            "ok" to true, "message" to c.tr("Scan the FPS QR code to pay HK$${money(outstanding)}.", "請掃描轉數快二維碼繳付 HK$${money(outstanding)}。"),
            "payment" to paymentJson(payment), "state" to ecaState(s, c),
        )
    }

    get("/erecord/api/v1/parent/me/eca/payment/status/") { c ->
        val s = studentOf(c)
        if (c.q("sync") == "1") payments.filter { it.student == s.id && it.status == "pending" && it.gatewayPaid }
            .forEach { it.status = "paid"; it.paidAt = now() }
        obj("ok" to true, "state" to ecaState(s, c))
    }

    get("/media/eca/guide.pdf") {
        Res(200, textPdf(listOf("ECA guide ${yearName(yearOf(today()))}", "") + ecas.map { e ->
            "${e.code}  ${e.nameEn}  ${e.days.joinToString("/")}  ${e.start}-${e.end}  HK$${money(e.fee)}  S.${e.forms.first}-S.${e.forms.last}"
        }), "application/pdf")
    }
}

internal fun slotId(e: Eca, d: LocalDate) = e.id * 100000 + (d.toEpochDay() % 100000).toInt()
