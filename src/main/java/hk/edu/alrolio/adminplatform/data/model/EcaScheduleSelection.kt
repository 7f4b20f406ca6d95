package hk.edu.alrolio.adminplatform.data.model

import java.time.LocalDate

/** Returns the rows added on the most recent valid yyyy-MM-dd `addedOn` date. */
fun latestEcaScheduleAdditions(rows: List<EcaScheduleRow>): List<EcaScheduleRow> {
    // The regex keeps exactly four-digit years, so comparing strings gives date order. The parse
    // drops impossible dates such as 2024-02-30. With no valid dates, an empty list is returned.
    val latestAddedOn = rows.mapNotNull { row ->
        row.addedOn
            ?.takeIf { addedOn ->
                Regex("""\d{4}-\d{2}-\d{2}""").matches(addedOn) &&
                    runCatching { LocalDate.parse(addedOn) }.isSuccess
            }
    }.maxOrNull() ?: return emptyList()

    return rows.filter { row -> row.addedOn == latestAddedOn }
}
