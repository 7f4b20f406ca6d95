/*
 * Models an attendance group read from JSON and turns it into an AttendanceClass card. The key
 * becomes the code, the label becomes the title and the kind becomes groupKind. State, counts,
 * isMine and responsibility fill the single PM period.
 */
package hk.edu.alrolio.adminplatform.ui

import com.google.gson.annotations.SerializedName

/**
 * For the card, lesson descriptions are stripped of empties, deduplicated, sorted and joined with
 * " / ", so A, empty, B, A gives "A / B". Null details yields an empty string.
 */
data class AttendanceGroup(
    val key: String,
    val label: String,
    val kind: String,
    val state: String,
    val counts: Map<String, Int>,
    val details: AttendanceGroupDetails?,
    @SerializedName("is_mine") val isMine: Boolean? = null,
    val responsibility: String? = null,
) {
    // Presents the group as a single-period ("PM") class card.
    val card: AttendanceClass
        get() = AttendanceClass(
            code = key,
            title = label,
            groupKind = kind,
            lessonDescription = (details?.lessons ?: emptyList()).map { it.getDescription() }
                .filter { it.isNotEmpty() }
                .distinct()
                .sorted()
                .joinToString(" / "),
            periods = mapOf(
                "PM" to AttendancePeriod(
                    state,
                    counts,
                    isMine,
                    responsibility,
                )
            )
        )
}
