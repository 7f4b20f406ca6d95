package hk.edu.alrolio.adminplatform

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import hk.edu.alrolio.adminplatform.data.SessionStore
import hk.edu.alrolio.adminplatform.data.TtcRepository
import hk.edu.alrolio.adminplatform.data.model.ConductRecord
import hk.edu.alrolio.adminplatform.data.model.ParentEcaEnrollmentActionResponse
import hk.edu.alrolio.adminplatform.data.model.TeacherMisconductMapRow
import hk.edu.alrolio.adminplatform.data.model.idOrEmpty
import hk.edu.alrolio.adminplatform.data.network.ApiException
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

class AppViewModel(
    application: Application,
    private val repository: TtcRepository,
    private val sessionStore: SessionStore
) : AndroidViewModel(application) {

    private data class PendingBrowserGoogleAuth(
        val role: UserRole,
        val attemptId: String,
        val pollToken: String,
        val expiresAtMillis: Long
    )

    private fun parseDate(raw: String?): Instant? {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return null

        /**
         * A successful parse returns from parseDate through the inline lambda; a failure falls
         * through to the next format.
         */
        runCatching { return Instant.parse(value) }
        runCatching { return OffsetDateTime.parse(value).toInstant() }

        val patterns = listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm"
        )
        /**
         * Each pattern must match the whole string. Zoneless values are read in the device's
         * default zone.
         */
        for (pattern in patterns) {
            try {
                val formatter = DateTimeFormatter.ofPattern(pattern)
                return LocalDateTime.parse(value, formatter)
                    .atZone(ZoneId.systemDefault())
                    .toInstant()
            } catch (e: DateTimeParseException) {
                // Try the next pattern.
            }
        }

        /**
         * A date-only value becomes local midnight. Anything still unparsed yields null.
         */
        return try {
            LocalDate.parse(value, DateTimeFormatter.ofPattern("yyyy-MM-dd"))
                .atStartOfDay(ZoneId.systemDefault())
                .toInstant()
        } catch (e: DateTimeParseException) {
            null
        }
    }

    /**
     * Newest first, dated by the first parseable of approvedAt, createdAt, incidentDate, date.
     * Dated records go before undated ones. Ties fall back to numeric id descending, so "10"
     * precedes "9", then to reverse string order.
     */
    private fun sortByNewestFirst(a: ConductRecord, b: ConductRecord): Int {
        val aDate = parseDate(a.approvedAt)
            ?: parseDate(a.createdAt)
            ?: parseDate(a.incidentDate)
            ?: parseDate(a.date)
        val bDate = parseDate(b.approvedAt)
            ?: parseDate(b.createdAt)
            ?: parseDate(b.incidentDate)
            ?: parseDate(b.date)

        if (aDate != null && bDate != null && aDate != bDate) {
            return bDate.compareTo(aDate)
        }
        if (aDate != null && bDate == null) return -1
        if (aDate == null && bDate != null) return 1

        // Ids that are not numeric rank as Long.MIN_VALUE, placing them after every numeric id.
        val aIdLong = a.idOrEmpty().toLongOrNull() ?: Long.MIN_VALUE
        val bIdLong = b.idOrEmpty().toLongOrNull() ?: Long.MIN_VALUE
        return when {
            aIdLong != bIdLong -> bIdLong.compareTo(aIdLong)
            else -> b.idOrEmpty().compareTo(a.idOrEmpty())
        }
    }

    private fun ApiException.toUserMessage(): String = message

    /**
     * Picks the row with the lowest severityRank, judged from typeName alone. sortedBy is stable,
     * so equal ranks keep input order. An empty list gives "".
     */
    private fun firstTypeKey(rows: List<TeacherMisconductMapRow>): String {
        return rows
            .sortedBy { row ->
                TeacherViolationCatalog.severityRank(
                    TeacherViolationCatalog.normalizeSeverity(null, row.typeName.orEmpty())
                )
            }
            .firstOrNull()
            ?.let { typeKeyFor(it) }
            .orEmpty()
    }

    /**
     * Joins both names with "||"; when both are null the key is just "||".
     */
    private fun typeKeyFor(row: TeacherMisconductMapRow): String =
        "${row.typeName.orEmpty()}||${row.typeNameZh.orEmpty()}"

    private fun categoryKeyFor(row: TeacherMisconductMapRow): String =
        "${row.category.orEmpty()}||${row.categoryZh.orEmpty()}"

    /**
     * Trims, drops blanks and keeps first occurrences in order: ["a", " a", "", "b"] gives ["a",
     * "b"].
     */
    private fun orderedUnique(values: List<String>): List<String> {
        val seen = HashSet<String>()
        val result = ArrayList<String>()
        values.forEach { raw ->
            val value = raw.trim()
            if (value.isNotEmpty() && seen.add(value)) {
                result += value
            }
        }
        return result
    }

    /**
     * Uses the device zone's calendar day, formatted yyyy-MM-dd.
     */
    private fun formatDateForApi(timeMillis: Long): String {
        return Instant.ofEpochMilli(timeMillis)
            .atZone(ZoneId.systemDefault())
            .toLocalDate()
            .format(DateTimeFormatter.ISO_LOCAL_DATE)
    }

    private fun teacherCreateLocalized(en: String, zh: String): String = if (language == Language.EN) en else zh

    /**
     * Prefers the language-specific text, then the generic message (translated for Chinese), then
     * fallback.
     */
    private fun localizedEcaActionMessage(response: ParentEcaEnrollmentActionResponse, fallback: String): String {
        return if (language == Language.EN) {
            response.messageEn?.takeIf { it.isNotBlank() } ?: response.message?.trim()?.takeIf { it.isNotBlank() } ?: fallback
        } else {
            response.messageZh?.takeIf { it.isNotBlank() }
                ?: response.message?.trim()?.takeIf { it.isNotBlank() }?.let(::localizedLegacyEcaError)
                ?: fallback
        }
    }

    /**
     * Matches known English server messages. The first matching branch wins, and anything
     * unmatched gets a generic Chinese message.
     */
    private fun localizedLegacyEcaError(message: String): String {
        if (language == Language.EN) return message
        val normalized = message.trim()
        return when {
            normalized.contains("You can enroll in at most") -> {
                // Takes the first digit run in the message, or "3" when there is none.
                val limit = Regex("\\d+").find(normalized)?.value ?: "3"
                "最多只可報名 $limit 項一般課外活動。"
            }
            normalized.startsWith("You are already enrolled in ") ->
                normalized.replaceFirst("You are already enrolled in ", "你已報名 ")
            normalized.startsWith("Enrolled in ") ->
                normalized.replaceFirst("Enrolled in ", "已報名 ")
                    .replace(" Saved with clash override.", "（已按指示保留時間衝突）。")
            normalized.startsWith("Unenrolled from ") ->
                normalized.replaceFirst("Unenrolled from ", "已取消報名 ")
            normalized.contains("Time clash detected on:") -> {
                var localized = normalized
                    .replace("Time clash detected on:", "偵測到時間衝突：")
                    .replace("You can still proceed if needed.", "如有需要，你仍可繼續。")
                mapOf(
                    "MON" to "星期一",
                    "TUE" to "星期二",
                    "WED" to "星期三",
                    "THU" to "星期四",
                    "FRI" to "星期五",
                    "SAT" to "星期六",
                    "SUN" to "星期日"
                ).forEach { (en, zh) ->
                    localized = localized.replace(en, zh)
                }
                // Switches the list separator to the Chinese enumeration comma.
                localized.replace(", ", "、")
            }
            normalized.contains("Application period is closed") ->
                "報名時段已結束。你仍可查看已報名項目，但暫時不能更改。"
            normalized.contains("is full") ->
                "所選課外活動名額已滿。"
            normalized.contains("pre-selected by the school") ->
                "此課外活動由學校預先安排，不能自行取消報名。"
            normalized.contains("not available for your self-enrollment profile") ->
                "此課外活動不適用於你的自行報名資格。"
            normalized.contains("external music / sports training exemption") ->
                "請先提交校外音樂／體育訓練豁免聲明，然後才報名。"
            normalized.startsWith("S.1 rule:") ->
                "中一學生須參加最少一項音樂課外活動（M*）。"
            normalized.startsWith("S.2 rule:") ->
                "中二學生須參加最少一項音樂（M*）或體育（S*）課外活動。"
            normalized.startsWith("S.3 rule:") ->
                "中三學生須參加最少一項課外活動。"
            normalized.contains("Too many requests") ->
                "操作太頻密，請稍後再試。"
            normalized.contains("Missing ECA ID") ->
                "未有提供課外活動項目。"
            normalized.contains("Missing enrollment ID") ->
                "未有提供報名紀錄。"
            normalized.contains("Unsupported action") ->
                "不支援此操作。"
            else -> "操作未能完成，請稍後再試。"
        }
    }

    /**
     * Non-API errors fall back to a fixed English text when they have no localized message.
     */
    private fun Throwable.toUserMessage(): String {
        return when (this) {
            is ApiException -> toUserMessage()
            else -> localizedMessage ?: "Unexpected error"
        }
    }

    /**
     * Returns a new set without mutating the receiver.
     */
    private fun Set<Int>.toggle(value: Int): Set<Int> {
        return if (contains(value)) this - value else this + value
    }
    class Factory(
        private val application: Application,
        private val repository: TtcRepository,
        private val sessionStore: SessionStore
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            if (modelClass.isAssignableFrom(AppViewModel::class.java)) {
                return AppViewModel(application, repository, sessionStore) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }
}
