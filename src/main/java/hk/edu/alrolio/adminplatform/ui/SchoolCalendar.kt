package hk.edu.alrolio.adminplatform.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import hk.edu.alrolio.adminplatform.AppViewModel
import hk.edu.alrolio.adminplatform.Language
import hk.edu.alrolio.adminplatform.examGroups
import hk.edu.alrolio.adminplatform.generalRemarks
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The school calendar of the student tab and the teacher screen: a month at a time within a school
 * year (previous and next cross into the neighbouring years), the school years to choose from, the
 * days of the month and the chosen day's remarks and examinations.
 */
@Composable
fun SchoolCalendarContent(viewModel: AppViewModel, modifier: Modifier = Modifier) {
    val language = viewModel.language
    val english = language == Language.EN
    val state = viewModel.schoolCalendarUiState
    val response = state.response
    val load = remember(viewModel) { LoadSchoolCalendarRef(viewModel) }
    val select = remember(viewModel) { SelectSchoolCalendarDateRef(viewModel) }
    val startYear = response?.calendarYear?.startYear
    // A school year starts in the month of its start date (September unless it says otherwise).
    val startMonth = response?.calendarYear?.startDate?.let { runCatching { LocalDate.parse(it).monthValue }.getOrNull() } ?: 9
    val month = response?.month ?: LocalDate.now().monthValue
    val shown = response?.days?.firstOrNull()?.date?.let { runCatching { YearMonth.from(LocalDate.parse(it)) }.getOrNull() }
        ?: startYear?.let { YearMonth.of(if (month >= startMonth) it else it + 1, month) }
    val lastMonth = if (startMonth == 1) 12 else startMonth - 1
    var yearsOpen by remember { mutableStateOf(false) }
    Column(modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(
                onClick = { load(if (month == startMonth) startYear?.minus(1) else startYear, if (month == 1) 12 else month - 1) },
                enabled = !state.isLoading,
            ) { Text(tr(language, "Previous", "上月")) }
            Text(
                shown?.let { "${it.month.getDisplayName(TextStyle.FULL, if (english) Locale.ENGLISH else Locale.TRADITIONAL_CHINESE)} ${it.year}" }.orEmpty(),
                Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
                color = AppTextPrimary,
            )
            TextButton(
                onClick = { load(if (month == lastMonth) startYear?.plus(1) else startYear, if (month == 12) 1 else month + 1) },
                enabled = !state.isLoading,
            ) { Text(tr(language, "Next", "下月")) }
        }
        val years = response?.availableYears.orEmpty()
        if (years.isNotEmpty()) {
            Box {
                TextButton(onClick = { yearsOpen = true }) {
                    Text(response?.calendarYear?.name ?: tr(language, "School year", "學年"))
                }
                DropdownMenu(expanded = yearsOpen, onDismissRequest = { yearsOpen = false }) {
                    years.forEach { year ->
                        DropdownMenuItem(
                            text = { Text(year.name ?: year.startYear?.toString().orEmpty()) },
                            onClick = {
                                yearsOpen = false
                                load(year.startYear, startMonth)
                            },
                        )
                    }
                }
            }
        }
        if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        state.errorMessage?.let { ErrorText(it) }
        if (shown != null) {
            val days = response?.days.orEmpty().associateBy { it.date }
            Row {
                java.time.DayOfWeek.entries.forEach { day ->
                    Text(
                        day.getDisplayName(TextStyle.SHORT, if (english) Locale.ENGLISH else Locale.TRADITIONAL_CHINESE),
                        Modifier.weight(1f),
                        color = AppTextSecondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            val blanks = shown.atDay(1).dayOfWeek.value - 1
            val cells = List(blanks) { null } + (1..shown.lengthOfMonth()).map { shown.atDay(it) }
            cells.chunked(7).forEach { week ->
                Row {
                    (week + List(7 - week.size) { null }).forEach { date ->
                        Box(Modifier.weight(1f).aspectRatio(1f).padding(2.dp), contentAlignment = Alignment.Center) {
                            if (date != null) {
                                val key = date.toString()
                                val day = days[key]
                                val selected = key == state.selectedDate
                                val marked = day != null && (day.examGroups().isNotEmpty() || day.generalRemarks().isNotEmpty())
                                Box(
                                    Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(8.dp))
                                        .background(if (selected) AppAccent else if (marked) AppSurfaceSecondary else androidx.compose.ui.graphics.Color.Transparent)
                                        .clickable { select(key) },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        date.dayOfMonth.toString(),
                                        color = if (selected) androidx.compose.ui.graphics.Color.White else AppTextPrimary,
                                        fontWeight = if (marked) FontWeight.SemiBold else FontWeight.Normal,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
        state.selectedDate?.let { date ->
            Text(date, style = MaterialTheme.typography.titleSmall, color = AppTextPrimary)
            val day = state.selectedDay
            val remarks = day?.generalRemarks().orEmpty()
            val exams = day?.examGroups().orEmpty()
            if (remarks.isEmpty() && exams.isEmpty()) {
                Text(tr(language, "Nothing on this day.", "當日沒有事項。"), color = AppTextSecondary)
            }
            remarks.forEach { remark -> Text(remark.text.orEmpty(), color = AppTextPrimary) }
            if (exams.isNotEmpty()) CalendarExamSection(exams, collapsible = false, english = english)
        }
    }
}

/**
 * Nullable first argument is boxed as Integer in the signature; the second is int.
 */
private class LoadSchoolCalendarRef(
    viewModel: AppViewModel
) : FunctionReferenceImpl(
    2,
    viewModel,
    AppViewModel::class.java,
    "loadSchoolCalendar",
    "loadSchoolCalendar(Ljava/lang/Integer;I)V",
    0
), (Int?, Int) -> Any? {
    override fun invoke(
        startYear: Int?,
        month: Int
    ) {
        (this.receiver as AppViewModel).loadSchoolCalendar(startYear, month)
    }
}

/**
 * Passes the date string through unchanged; this wrapper itself does no parsing or validation.
 */
private class SelectSchoolCalendarDateRef(
    viewModel: AppViewModel
) : FunctionReferenceImpl(
    1,
    viewModel,
    AppViewModel::class.java,
    "selectSchoolCalendarDate",
    "selectSchoolCalendarDate(Ljava/lang/String;)V",
    0
), (String) -> Any? {
    override fun invoke(date: String) {
        (this.receiver as AppViewModel).selectSchoolCalendarDate(date)
    }
}
