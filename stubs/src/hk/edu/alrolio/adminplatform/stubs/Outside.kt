// Stand-in for what happens outside the app (not part of the app): the sign-in service's plain
// page behind a browser attempt's authorization_url and the Google ID tokens it mints (HMAC-signed
// with a per-process key; only those pass the school's student/teacher Google sign-in), and the
// office's and devices' side as plain JSON calls under /_office/: the code last sent to a contact,
// broadcasts, card-reader taps, SOS replies, FPS payments arriving, the push outbox, a session's devices, the clock.
package hk.edu.alrolio.adminplatform.stubs

import java.net.URLEncoder
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZonedDateTime
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Tracks one browser sign-in attempt, from start through the sign-in page to the exchange. Status
 * moves from pending to complete and then consumed, or to expired. The poll token must match
 * before the exchange route reveals the minted ID token. Tokens come from the per-process key, so
 * only this process can verify them.
 */
internal class Attempt(val id: String, val poll: String, val role: String, val expires: ZonedDateTime, var status: String = "pending", var idToken: String? = null)

private val base64 = Base64.getUrlEncoder().withoutPadding()

private fun School.sign(payload: String): String =
    base64.encodeToString(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(signingKey, "HmacSHA256")) }.doFinal(payload.toByteArray()))

/** An ID token for this e-mail, good for ten minutes. */
internal fun School.mintIdToken(email: String): String {
    // A Google ID token is a three-part JWT that Google signs with RS256 under its published keys.
    // This token has no header part and is only the base64url claims plus an HMAC-SHA256 over
    // them, with a non-Google iss. A standard JWT or Google verifier rejects it, and only
    // verifyIdToken here accepts it.
    val payload = base64.encodeToString(gson.toJson(obj("iss" to "stand-in-sign-in", "aud" to "ttcapp", "email" to email.trim().lowercase(),
        "iat" to now().toEpochSecond(), "exp" to now().plusMinutes(10).toEpochSecond())).toByteArray())
    return "$payload.${sign(payload)}"
}

/** The e-mail in an ID token this stand-in minted and that has not expired, else null. */
internal fun School.verifyIdToken(token: String): String? {
    val payload = token.substringBefore('.')
    if (!java.security.MessageDigest.isEqual(sign(payload).toByteArray(), token.substringAfter('.', "").toByteArray())) return null
    val claims = runCatching { com.google.gson.JsonParser.parseString(String(Base64.getUrlDecoder().decode(payload))).asJsonObject }.getOrNull() ?: return null
    return claims.str("email")?.takeIf { (claims.str("exp")?.toLongOrNull() ?: 0) > now().toEpochSecond() }
}

private fun html(status: Int, body: String, headers: Map<String, String> = emptyMap()) =
    Res(status, "<!doctype html><html><head><meta charset=\"utf-8\"><title>Sign in</title></head><body>$body</body></html>".toByteArray(), "text/html; charset=utf-8", headers)

private fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")

internal fun Router.outsideApi(school: School) = with(school) {
    // ---- Google sign-in through the school (native ID token or a browser attempt) ----

    for (role in listOf("student", "teacher")) post("/erecord/api/v1/$role/auth/google/") { c ->
        val email = verifyIdToken(c.need("google_id_token")) ?: throw Fail(400, c.tr("Google sign-in failed. Please try again.", "Google 登入失敗，請再試一次。"))
        val student = students.firstOrNull { it.email.equals(email, true) }
        val teacher = teachers.firstOrNull { it.email.equals(email, true) }
        val session = when {
            role == "student" && student != null -> newSession("student", student.id)
            role == "teacher" && teacher != null -> newSession("teacher", teacher.id)
            else -> throw Fail(403, c.tr("$email is not registered as a $role of the school.", "$email 並非本校已登記的${if (role == "student") "學生" else "教師"}帳戶。"))
        }
        obj(
            "ok" to true, "token_type" to "Bearer", "access_token" to session.token, "expires_in" to 30L * 24 * 3600,
            "error" to null, "message" to null,
        ) + if (role == "student") obj("student" to studentInfo(student!!, c.english)) else obj("teacher" to teacherJson(teacher!!), "permissions" to permissions(teacher))
    }

    post("/econduct/api/v1/mobile-auth/google/start/") { c ->
        val role = c.arg("role")?.trim()?.lowercase()?.takeIf { it == "student" || it == "teacher" } ?: throw Fail(400, "Unknown role.")
        val attempt = Attempt(UUID.randomUUID().toString(), token(), role, now().plusMinutes(10))
        attempts[attempt.id] = attempt
        obj(
            "ok" to true, "attempt_id" to attempt.id, "poll_token" to attempt.poll, "authorization_url" to "${c.base}_signin/${attempt.id}",
            "expires_in" to 600, "error" to null, "message" to null,
        )
    }

    post("/econduct/api/v1/mobile-auth/google/exchange/") { c ->
        val attempt = attempts[c.arg("attempt_id")?.trim()]?.takeIf { it.poll == c.arg("poll_token")?.trim() } ?: throw Fail(404, "Sign-in attempt not found.")
        if (attempt.status == "pending" && attempt.expires.isBefore(now())) attempt.status = "expired"
        val reply = obj("ok" to (attempt.status == "pending" || attempt.status == "complete"), "status" to attempt.status, "google_id_token" to null, "error" to null, "message" to null)
        when (attempt.status) {
            "complete" -> { reply["google_id_token"] = attempt.idToken; attempt.status = "consumed" }
            "expired" -> reply["message"] = "The sign-in took too long. Please start again."
            "consumed" -> reply["message"] = "This sign-in was already used. Please start again."
        }
        reply
    }

    get("/_signin/{x}") { c ->
        val attempt = attempts[c.groups[0]] ?: return@get html(404, "<p>This sign-in link is not valid.</p>")
        val account = c.q("account")?.trim()?.takeIf { it.isNotEmpty() }
        when {
            attempt.status != "pending" || attempt.expires.isBefore(now()) -> html(410, "<p>This sign-in attempt has ended. Go back to the app and start again.</p>")
            account == null -> {
                val emails = if (attempt.role == "student") students.map { it.email to "${it.ename} (${it.classcode})" } else teachers.mapNotNull { t -> t.email?.let { it to t.name } }
                html(200, "<h1>Choose an account</h1><p>to continue to TTCApp (${attempt.role})</p><ul>" +
                    emails.joinToString("") { (e, n) -> "<li><a href=\"?account=${URLEncoder.encode(e, "UTF-8")}\">${escape(n)} &lt;${escape(e)}&gt;</a></li>" } +
                    "</ul><form method=\"get\"><input name=\"account\" type=\"email\" placeholder=\"Another account\"><button>Next</button></form>")
            }
            else -> {
                // Google's page makes the user prove they own the account. Here any address in the
                // account query gets a signed token, with no password and no check that the
                // address exists.
                attempt.idToken = mintIdToken(account)
                attempt.status = "complete"
                html(302, "<p>Signed in. Return to the app.</p>", mapOf("Location" to "ttcapp://google-auth-complete"))
            }
        }
    }

    // ---- The office and the devices ----

    get("/_office/otp") { c ->
        val contact = c.q("contact")?.trim().orEmpty().let { if ('@' in it) it.lowercase() else phoneKey(it) }
        val sent = sentCodes.lastOrNull { it.contact == contact } ?: throw Fail(404, "No code was sent to $contact.")
        obj("contact" to sent.contact, "channel" to sent.channel, "student_number" to sent.studentNumber, "code" to sent.code,
            "text" to sent.text, "sent_at" to iso(sent.at), "expires_at" to iso(sent.expires))
    }

    post("/_office/broadcast") { c ->
        val audience = c.arg("audience")?.trim()?.lowercase() ?: "all"
        if (audience !in setOf("all", "parents", "students", "teachers")) throw Fail(400, "Audience is all, parents, students or teachers.")
        val cls = c.arg("classcode")?.trim()?.ifEmpty { null }
        val chosen = students.filter { cls == null || it.classcode == cls }
        val en = c.need("title_en") to c.need("body_en")
        val zh = (c.arg("title_zh") ?: en.first) to (c.arg("body_zh") ?: en.second)
        val id = nextId()
        val target = when (audience) {
            "parents" -> "Parents" + (cls?.let { " of $it" } ?: ""); "students" -> "Students" + (cls?.let { " of $it" } ?: "")
            "teachers" -> "All staff"; else -> "Everyone"
        }
        val roles = if (audience == "all") setOf("parent", "student", "teacher") else setOf(audience.removeSuffix("s"))
        val before = messages.size
        for (role in roles) {
            if (role == "teacher") teachers.filter { it.email != null }.forEach { message(role, it.id, "school_broadcast", en, zh, id, audience, target) }
            else chosen.forEach { message(role, it.id, "school_broadcast", en, zh, id, audience, target, it) }
        }
        val pushes = push({ it.role in roles && (it.role == "teacher" || chosen.any { s -> s.id == it.subject }) }, "school_broadcast", en.first, en.second, mapOf("broadcast_id" to id.toString()))
        obj("ok" to true, "broadcast_id" to id, "messages" to messages.size - before, "pushes" to pushes)
    }

    post("/_office/card-taps") { c ->
        val s = studentByNumber(c.need("student_number")) ?: throw Fail(404, "Student not found.")
        val kind = c.arg("kind")?.trim()?.lowercase() ?: "in"
        if (kind != "in" && kind != "out") throw Fail(400, "Kind is in or out.")
        val at = c.arg("at")?.trim()?.let { raw ->
            runCatching { OffsetDateTime.parse(raw).atZoneSameInstant(HK) }.getOrNull() ?: runCatching { LocalDateTime.parse(raw).atZone(HK) }.getOrNull()
                ?: throw Fail(400, "Invalid at (use yyyy-MM-ddTHH:mm[:ss]).")
        } ?: now()
        val tap = Tap(nextId(), s.id, at, kind, c.arg("reader") ?: if (kind == "in") "Main gate (in)" else "Main gate (out)", c.json.bool("delayed") == true)
        taps += tap
        val time = "%02d:%02d".format(at.hour, at.minute)
        val en = "Card tap" to if (kind == "in") "${s.ename} arrived at school at $time." else "${s.ename} left school at $time."
        val zh = "拍卡紀錄" to if (kind == "in") "${s.cname} 於 $time 到校。" else "${s.cname} 於 $time 離校。"
        for (role in listOf("parent", "student")) message(role, s.id, "card_tap", en, zh, student = s, date = at.toLocalDate())
        val pushes = push(forStudent(s), "card_tap", en.first, en.second,
            mapOf("student_number" to s.number, "event_date" to at.toLocalDate().toString(), "event_id" to tap.id.toString()))
        obj("ok" to true, "tap" to obj("id" to tap.id, "student_number" to s.number, "occurred_at" to iso(at), "kind" to kind, "reader_name" to tap.reader), "pushes" to pushes)
    }

    get("/_office/sos") {
        obj("tickets" to tickets.map { obj("id" to it.id, "reference" to it.reference, "status" to it.status, "teacher" to teacher(it.teacher).name, "emergency_type" to it.type) })
    }

    for (action in listOf("acknowledge", "reply", "settle")) post("/_office/sos/{x}/$action") { c ->
        val ticket = tickets.firstOrNull { it.id.toString() == c.groups[0] } ?: throw Fail(404, "SOS ticket not found.")
        val actor = c.arg("actor") ?: "General Office"
        when (action) {
            "acknowledge" -> {
                if (ticket.status != "open") throw Fail(400, "Only an open ticket can be acknowledged.")
                ticket.acknowledged = now()
                sosEvent(ticket, "status_change", true, actor, c.arg("body").orEmpty(), to = "acknowledged")
            }
            "reply" -> {
                if (ticket.status == "done") throw Fail(400, "The ticket is settled.")
                sosEvent(ticket, "message", true, actor, c.need("body"))
            }
            else -> {
                if (ticket.status == "done") throw Fail(400, "The ticket is already settled.")
                ticket.settled = now()
                ticket.resolution = c.arg("resolution_note").orEmpty()
                sosEvent(ticket, "status_change", true, actor, ticket.resolution, to = "done")
            }
        }
        obj("ok" to true, "ticket" to ticketJson(ticket, true))
    }

    post("/_office/payments/paid") { c ->
        val s = studentByNumber(c.need("student_number")) ?: throw Fail(404, "Student not found.")
        val payment = payments.lastOrNull { it.student == s.id && it.status == "pending" } ?: throw Fail(404, "No payment is waiting for ${s.number}.")
        payment.gatewayPaid = true
        obj("ok" to true, "payment" to paymentJson(payment), "note" to "The gateway has the money; the school sees it on the next status sync.")
    }

    get("/_office/push") { c ->
        val after = c.q("after")?.toIntOrNull() ?: 0
        obj("messages" to pushes.filter { it.id > after && (c.q("token") == null || it.token == c.q("token")) }.map {
            obj("id" to it.id, "token" to it.token, "data" to it.data, "notification" to obj("title" to it.title, "body" to it.body), "created_at" to it.at)
        })
    }

    get("/_office/devices") { c ->
        obj("devices" to devices.filter { it.session == c.q("session") }.map {
            obj("token" to it.fcm, "platform" to it.platform, "card_tap_notifications_enabled" to it.cardTaps, "last_seen_at" to iso(it.lastSeen))
        })
    }

    post("/_office/clock") { c ->
        clockOffset += c.json.int("advance_seconds") ?: throw Fail(400, "Missing advance_seconds.")
        obj("ok" to true, "now" to iso(now()))
    }
}
