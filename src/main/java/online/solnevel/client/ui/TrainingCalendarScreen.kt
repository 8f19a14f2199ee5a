/*
 * Shows a month of personal training appointments loaded through Api.personalTraining, with a grid
 * that marks days having appointments and lets the user pick one to filter the list below.
 * TrainingCalendarScreen holds the displayed month, selected day, loaded list, error text and a
 * retry counter, and changing the month or the counter reruns the load. The grid gets per-day
 * counts keyed by ISO date strings, so Appointment.scheduled_date must use the same yyyy-MM-dd
 * form for days to be marked and filtered. Taps on days flow back through a callback into the
 * screen's selection.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException

import online.solnevel.client.net.Api
import online.solnevel.client.net.Appointment

internal val russian: Locale = Locale.forLanguageTag("ru")
/**
 * "d MMMM" gives the month name in the genitive form used after a day number, while "LLLL" in
 * monthLabel gives the standalone form for a month heading.
 */
internal val dayLabel: DateTimeFormatter = DateTimeFormatter.ofPattern("EEEE, d MMMM", russian)
internal val monthLabel: DateTimeFormatter = DateTimeFormatter.ofPattern("LLLL yyyy", russian)

@Composable
fun TrainingCalendarScreen(onBack: () -> Unit) {
    var month by remember { mutableStateOf(YearMonth.now()) }
    // Keyed on month, so the selection, list and error reset whenever the user moves to another
    // month.
    var selected by remember(month) { mutableStateOf<LocalDate?>(null) }
    var loaded by remember(month) { mutableStateOf<List<Appointment>?>(null) }
    var error by remember(month) { mutableStateOf("") }
    // Not keyed on month; only a change in its value matters, because each increment restarts the
    // effect below for the same month.
    var attempt by remember { mutableIntStateOf(0) }
    // A change in month or attempt cancels the running load and starts a new one, so a slow reply
    // for a month already left never lands.
    LaunchedEffect(month, attempt) {
        error = ""
        // Cleared here as well as by remember(month), because a retry keeps the month and would
        // otherwise show the old error or list instead of the loading indicator.
        loaded = null
        try {
            // YearMonth.toString() sends the month as yyyy-MM.
            loaded = Api.personalTraining(month.toString())
        } catch (e: CancellationException) {
            // Rethrown so a cancelled load stops quietly instead of falling into the generic
            // handler and showing an error.
            throw e
        } catch (e: Exception) {
            error = e.message ?: "Не удалось загрузить тренировки."
        }
    }
    val list = loaded.orEmpty()
    // With no day selected the whole month is listed; otherwise only appointments whose date
    // string equals the selected day.
    val shown =
        selected
            ?.let { date -> list.filter { it.scheduled_date == date.toString() } }
            ?: list
    // Groups the full month, not the filtered list, so the grid keeps marking every day while one
    // is selected.
    val dates = list.groupBy { it.scheduled_date }
    Scaffold(topBar = { ScreenTopBar("Календарь тренировок", onBack) }) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad), contentPadding = PaddingValues(Spacing.lg), verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        TextButton(onClick = { month = month.minusMonths(1) }) { Text("‹") }
                        Text(month.format(monthLabel), Modifier.weight(1f), fontWeight = FontWeight.Bold)
                        TextButton(onClick = { month = month.plusMonths(1) }) { Text("›") }
                    }
                    TrainingMonthGrid(month, selected, dates.mapValues { it.value.size }) { selected = it }
                }
            }
            item {
                selected?.let { day ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        MutedText(day.format(dayLabel), Modifier.weight(1f))
                        TextButton(onClick = { selected = null }) { Text("Показать все") }
                    }
                }
            }
            when {
                // The order matters: an error wins over loading, since a failed load leaves loaded
                // null, and the empty state only shows after a successful load.
                error.isNotEmpty() -> item {
                    Column {
                        Text(error, color = MaterialTheme.colorScheme.error)
                        TextButton(onClick = { attempt++ }) { Text("Повторить") }
                    }
                }
                loaded == null -> item { LoadingIndicator() }
                shown.isEmpty() -> item { EmptyTrainingState() }
                else -> items(shown, key = { it.id }) { AppointmentCard(it) }
            }
        }
    }
}

@Composable
internal fun TrainingMonthGrid(
    month: YearMonth,
    selected: LocalDate?,
    counts: Map<String, Int>,
    onDayClick: (LocalDate) -> Unit,
) {
    // Monday-based offset of the first day and the number of week rows needed
    val first = month.atDay(1).dayOfWeek.value - 1
    // Rounds up to whole weeks: a 31-day month starting on a Wednesday has first = 2, giving (2 +
    // 31 + 6) / 7 = 5 rows.
    val weeks = (first + month.lengthOfMonth() + 6) / 7
    Row(Modifier.fillMaxWidth()) {
        listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс").forEach { Box(Modifier.weight(1f), contentAlignment = Alignment.Center) { MutedText(it) } }
    }
    repeat(weeks) { row ->
        Row(Modifier.fillMaxWidth()) {
            repeat(7) { index ->
                val day = row * 7 + index - first + 1
                if (day in 1..month.lengthOfMonth()) {
                    val date = month.atDay(day)
                    // Days without appointments have no key and count as zero.
                    val count = counts[date.toString()] ?: 0
                    val container = if (selected == date) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface
                    Surface(
                        Modifier.weight(1f).height(48.dp).clip(fieldShape).selectable(selected == date, onClick = { onDayClick(date) })
                            .semantics { contentDescription = "${date.format(dayLabel)}, занятий: $count" },
                        color = container,
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                            // Today's date is bolded regardless of the selection.
                            Text(day.toString(), fontWeight = if (date == LocalDate.now()) FontWeight.Bold else FontWeight.Normal)
                            if (count > 0) Text("•", color = MaterialTheme.colorScheme.primary)
                        }
                    }
                } else Spacer(Modifier.weight(1f).height(48.dp))
            }
        }
    }
}
