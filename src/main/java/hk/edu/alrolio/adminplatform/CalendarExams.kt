/*
 * Turns a calendar day's exam data into exam groups: server examinations are used as they are,
 * otherwise negative-id remarks are parsed line by line into papers. generalRemarks drops exactly
 * the remarks that parsed, so no legacy exam shows twice. venueDetails splits a venue into
 * labelled parts by trying prefixed rules, then a room pattern, then commas.
 */
package hk.edu.alrolio.adminplatform

import hk.edu.alrolio.adminplatform.data.model.SchoolCalendarDay
import hk.edu.alrolio.adminplatform.data.model.SchoolCalendarExamGroup
import hk.edu.alrolio.adminplatform.data.model.SchoolCalendarExamPaper
import hk.edu.alrolio.adminplatform.data.model.SchoolCalendarRemark

/**
 * A non-null examinations list, even an empty one, stops remarks from being parsed.
 */
fun SchoolCalendarDay.examGroups(): List<SchoolCalendarExamGroup> =
    examinations ?: remarks.orEmpty().mapNotNull { legacyCalendarExam(it) }

fun SchoolCalendarDay.generalRemarks(): List<SchoolCalendarRemark> {
    // Only remarks read as legacy exams are left out; server examinations have ids of their own.
    val legacyExamIds = if (examinations == null) examGroups().mapTo(mutableSetOf()) { it.id } else emptySet()
    return remarks.orEmpty().filterNot { it.id in legacyExamIds }
}

// Exams stored as plain remarks carry negative ids.
fun legacyCalendarExam(remark: SchoolCalendarRemark): SchoolCalendarExamGroup? {
    if (remark.id >= 0) return null

    val lines = remark.text.orEmpty().lines().filter { it.isNotBlank() }
    val headingParts = lines.firstOrNull()?.split("") ?: return null
    // A heading of three parts, for example, gives the middle part as formLabel and the last as
    // term.
    if (headingParts.size < 2 || lines.size < 2) return null

    val papers = lines.drop(1).mapIndexed { index, line ->
        val parts = line.split("")
        // This return leaves legacyCalendarExam, so one malformed paper line rejects the whole
        // remark.
        if (parts.size < 3) return null

        val times = parts[0].replace('–', '-').split(*charArrayOf())
        if (times.size != 2 || !times.all { Regex("").matches(it) }) return null

        // Without a venue part, the paper text starts at part 3 instead of 4.
        val rawVenue = parts.getOrNull(3)?.takeIf { it.startsWith("Venue: ") }
        SchoolCalendarExamPaper(
            id = index,
            startTime = times[0],
            endTime = times[1],
            classGroup = parts[1],
            subject = parts[2],
            venue = rawVenue?.removePrefix("Venue: ").orEmpty(),
            paper = parts.drop(if (rawVenue != null) 4 else 3).joinToString(""),
        )
    }

    return SchoolCalendarExamGroup(
        id = remark.id,
        formLabel = headingParts[headingParts.lastIndex - 1],
        term = headingParts.last(),
        papers = papers,
    )
}

fun SchoolCalendarExamPaper.venueDetails(): List<CalendarVenueDetail> {
    if (venue.isBlank()) return emptyList()

    // The first matching prefix wins; each rule is split once into a label and a value.
    listOf("Waiting:", "Preparation:", "Exam:").forEach { prefix ->
        if (venue.startsWith(prefix)) {
            return venue.split(*charArrayOf()).map { rule ->
                val parts = rule.split(*charArrayOf(), limit = 2).map(String::trim)
                CalendarVenueDetail(
                    label = parts.takeIf { it.size == 2 }?.first().orEmpty(),
                    value = parts.last(),
                )
            }
        }
    }

    val matchedRooms = Regex("").findAll(venue).toList()
    if (matchedRooms.isNotEmpty()) {
        return matchedRooms.map {
            CalendarVenueDetail(
                label = it.groupValues[1],
                value = it.groupValues[2],
            )
        }
    }

    // Used only when nothing above matched; the rooms have no labels.
    return venue.split(',').map { room ->
        CalendarVenueDetail(
            label = "",
            value = room.trim(),
        )
    }
}
