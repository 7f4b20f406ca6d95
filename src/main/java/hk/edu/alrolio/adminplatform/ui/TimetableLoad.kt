package hk.edu.alrolio.adminplatform.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import hk.edu.alrolio.adminplatform.timetable.TimetableApi
import hk.edu.alrolio.adminplatform.timetable.TimetablePayload
import hk.edu.alrolio.adminplatform.timetable.TimetablePerson
import hk.edu.alrolio.adminplatform.timetable.TimetableUnauthorizedException
import hk.edu.alrolio.adminplatform.timetable.WherePayload
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException

/**
 * Loads either the whereabouts lookup or the timetable into shared Compose state. The loading flag
 * is cleared in finally on every path.
 */
private class TimetableLoad(
    private val api: TimetableApi,
    private val options: List<Pair<String, String>>,
    private val listState: LazyListState,
    private val strings: TimetableText,
    private val onSessionExpired: (String?) -> Unit,
    private val token: String?,
    private val loading: MutableState<Boolean>,
    private val view: MutableState<String>,
    private val selected: MutableState<List<TimetablePerson>>,
    private val whenMode: MutableState<String>,
    private val date: MutableState<LocalDate>,
    private val period: MutableIntState,
    private val time: MutableState<LocalTime>,
    private val locations: MutableState<WherePayload?>,
    private val payload: MutableState<TimetablePayload?>,
    private val mode: MutableState<String>,
    private val year: MutableState<String>,
    private val term: MutableIntState,
    private val error: MutableState<String?>,
    private val suggestions: MutableState<List<TimetablePerson>>,
) {
    suspend operator fun invoke() {
        loading.value = true
        try {
            if (view.value == "where") {
                // With nobody selected in "now" mode, no request is sent and locations becomes
                // null.
                locations.value = if (selected.value.isEmpty() && whenMode.value == "now") {
                    null
                } else {
                    api.whereabouts(
                        buildList {
                            add("when" to whenMode.value)
                            add("date" to date.value.toString())
                            add("period" to period.intValue.toString())
                            // The time is sent as 24-hour HH:mm, for example 14:05.
                            add("time" to time.value.format(DateTimeFormatter.ofPattern("HH:mm")))
                            // One "person" pair is added per selected person, so the key repeats.
                            addAll(selected.value.map { "person" to it.selectionKey })
                        }
                    )
                }
            } else {
                val loaded = api.timetable(options)
                // On the first load payload is null, so any loaded target differs from it and the
                // list scrolls to the top.
                if (loaded.target != payload.value?.target || loaded.view != payload.value?.view || loaded.date != payload.value?.date || loaded.day_type != payload.value?.day_type) {
                    // Only reset scroll when the loaded destination changes.
                    listState.requestScrollToItem(0)
                }
                payload.value = loaded
                // The academic year and term follow the response in date mode, or when no year is
                // chosen yet. Otherwise the user's choice stays.
                if (mode.value == "date" || year.value.isEmpty()) {
                    year.value = loaded.academic_year
                    term.intValue = loaded.term_no
                }
            }
            error.value = null
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            error.value = failure.message ?: strings.text("Unable to load timetable", "未能載入時間表")
            if (view.value == "where") locations.value = null
            // On an unauthorized response, all loaded and selected data is cleared before
            // reporting the token that was used.
            if (failure is TimetableUnauthorizedException) {
                payload.value = null
                locations.value = null
                suggestions.value = emptyList()
                selected.value = emptyList()
                onSessionExpired(token)
            }
        } finally {
            loading.value = false
        }
    }
}
