/*
 * Turns attendance status codes, review states, issues, dates and timestamps into English or
 * Traditional Chinese display text, with the language fixed at construction. Every label goes
 * through t, which picks one of its two strings. Date and time patterns use the matching Hong Kong
 * locale. Timestamps are shifted to attendanceZone before formatting, so shown times do not depend
 * on the offset sent.
 */
package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.Language
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

class AttendanceText(
    language: Language,
    val eca: Boolean = false,
) {
    /**
     * Any language other than EN yields Chinese text.
     */
    val english = language == Language.EN
    val locale: Locale = Locale.forLanguageTag(if (english) "en-HK" else "zh-Hant-HK")

    fun t(en: String, zh: String) = if (english) en else zh

    /**
     * Unrecognised codes are treated as not yet recorded, and eca only changes that fallback
     * wording, e.g. "?" gives Pending when eca is true.
     */
    fun status(code: String) = when (code) {
        "P" -> t("Attended", "出席")
        "L" -> t("Late", "遲到")
        "X" -> t("Absent", "缺席")
        "E" -> t("Exempt", "豁免")
        else -> if (eca) t("Pending", "未點名") else t("Not tapped yet", "尚未拍卡")
    }

    /**
     * Any code other than exactly "AM", including lowercase "am", is shown as PM.
     */
    fun period(code: String) = if (code == "AM") t("AM", "上午") else t("PM", "下午")

    /**
     * Unknown or missing state codes fall back to Not configured.
     */
    fun state(code: String) = when (code) {
        "reviewed" -> t("Reviewed", "已覆核")
        "not_reviewed" -> t("Not reviewed", "未覆核")
        "not_applicable" -> t("Not applicable", "不適用")
        "not_started" -> t("Awaiting deadline", "尚未到截止時間")
        else -> t("Not configured", "尚未設定")
    }

    fun issue(issue: AttendanceIssue) = when (issue) {
        AttendanceIssue.EXPIRED -> t(
            "Please sign in again to open attendance.",
            "請重新登入以開啟點名。",
        )
        AttendanceIssue.CONFLICT -> t(
            "Another teacher updated attendance. The latest results have been loaded; please try again.",
            "另一位老師已更新點名，現已載入最新結果，請重試。",
        )
        AttendanceIssue.UNAVAILABLE -> t(
            "This attendance session is unavailable. Please refresh and try again.",
            "此點名時段未能使用，請重新整理後重試。",
        )
        AttendanceIssue.CONNECTION -> t(
            "Could not load or save attendance. Check your connection and try again.",
            "未能載入或儲存點名，請檢查網絡後重試。",
        )
    }

    /**
     * English puts day, month, year in that order; Chinese uses year, month, day with unit
     * characters.
     */
    fun date(date: LocalDate): String = date.format(
        DateTimeFormatter.ofPattern(if (english) "d MMM yyyy" else "yyyy年M月d日", locale),
    )

    // Missing or malformed timestamps fall back to a dash.
    fun clock(value: String?): String = try {
        OffsetDateTime.parse(value)
            .atZoneSameInstant(attendanceZone)
            .format(DateTimeFormatter.ofPattern("HH:mm", locale))
    } catch (e: Exception) {
        "—"
    }

    /**
     * Parses like clock but adds day and month, and a failed parse gives blank text instead of a
     * dash.
     */
    fun reviewedTime(value: String?): String = try {
        OffsetDateTime.parse(value)
            .atZoneSameInstant(attendanceZone)
            .format(DateTimeFormatter.ofPattern(if (english) "d MMM HH:mm" else "M月d日 HH:mm", locale))
    } catch (e: Exception) {
        ""
    }
}
