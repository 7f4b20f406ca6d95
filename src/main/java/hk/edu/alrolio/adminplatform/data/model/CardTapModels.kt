/*
 * Gives the Hong Kong calendar date of an instant as ISO text.
 */
package hk.edu.alrolio.adminplatform.data.model

import java.time.Instant
import java.time.ZoneId

fun cardTapToday(now: Instant = Instant.now()): String {
    return now.atZone(ZoneId.of("Asia/Hong_Kong")).toLocalDate().toString()
}
