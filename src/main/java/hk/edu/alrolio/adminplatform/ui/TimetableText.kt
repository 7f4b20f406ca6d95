/*
 * Chooses English or Traditional Chinese wording for timetable screens from a single Language
 * value. Each helper goes through text, which returns the English argument only for EN and the
 * Chinese one for any other language. The locale property makes the same choice for date
 * formatting. The label method maps fixed English phrases to Chinese through a lookup table and
 * falls back to replacing known fragments.
 */
package hk.edu.alrolio.adminplatform.ui

import hk.edu.alrolio.adminplatform.Language
import hk.edu.alrolio.adminplatform.timetable.TimetablePerson
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

class TimetableText(
    val language: Language
) {
    /**
     * The locale is rebuilt on every read: en-HK for EN and zh-Hant-HK for any other language.
     */
    val locale: Locale
        get() = Locale.forLanguageTag(
            if (language == Language.EN) "en-HK" else "zh-Hant-HK"
        )

    fun text(
        en: String,
        zh: String
    ): String = if (language == Language.EN) en else zh

    fun day(value: Int): String = text("Day $value", "第 $value 日")

    fun term(value: Int): String = text("Term $value", "第 $value 學期")

    /** The label of a person row's button that opens that person's timetable. */
    fun openPersonAction(person: TimetablePerson): String = text("Open ${person.displayLabel}", "開啟 ${person.displayLabel}")

    fun date(value: LocalDate): String {
        // In English the month is an abbreviated name before the year; in Chinese it is a number
        // between the year and the day.
        val pattern = text("d MMM yyyy", "yyyy年M月d日")
        return value.format(DateTimeFormatter.ofPattern(pattern, locale))
    }

    /**
     * Unknown keys come back unchanged in both languages.
     */
    fun view(key: String): String = when (key) {
        "student" -> text("Students", "學生")
        "school" -> text("School Overview", "全校概覽")
        "me" -> text("My Timetable", "我的時間表")
        "room" -> text("Rooms", "課室")
        "class" -> text("Class Timetable", "班別時間表")
        "staff" -> text("Staff", "教職員")
        "where" -> text("Whereabouts", "位置查詢")
        else -> key
    }

    /**
     * For a label not in the table, only the lowercase fragments are replaced, so "Day 3 Full day"
     * becomes "第 3 日 全日" while "Full Day" inside a longer label stays in English.
     */
    fun label(value: String): String {
        if (language == Language.EN) return value
        labels[value]?.let { return it }
        // Unknown labels: translate the known fragments inside them
        return value
            .replace(Regex("Day (\\d+)")) { "第 ${it.groupValues[1]} 日" }
            .replace("Full day", "全日")
            .replace("Half day", "半日")
    }

    companion object {
        /**
         * Lookup is exact and case-sensitive, so case variants and synonyms each need their own
         * entry, even where they share one Chinese value.
         */
        private val labels = mapOf(
            "Morning Devotion" to "早會",
            "Recess" to "小息",
            "Reading Time" to "閱讀時間",
            "Reading time" to "閱讀時間",
            "Lunch" to "午膳",
            "Full day" to "全日",
            "Full Day" to "全日",
            "Half day" to "半日",
            "Half Day" to "半日",
            "Room changed" to "課室已更改",
            "Venue changed" to "課室已更改",
            "Lesson swapped" to "課堂已調動",
            "Substitution" to "代課",
            "No regular lessons" to "沒有常規課堂",
            "Non-school day" to "非上課日",
            "Not a school day" to "非上課日",
            "Free period" to "空堂",
            "Free" to "空堂",
            "Room not assigned" to "未安排課室",
            "Roster pending" to "學生名單待確認",
            "Timetable mapping pending" to "時間表配對待確認",
            "Mapping pending" to "配對待確認",
            "Your login has expired. Please sign in again." to
                "登入已到期，請重新登入。"
        )
    }
}
