/*
 * Shows a menstrual-cycle screen with a phase legend, a log of period starts and a dialog for
 * adding a new start. All cycle data sits in one MutableState that reloadCycle fills from
 * ApiCrm.cycle. The screen shows a skeleton while that state is null, then a status item, the
 * phases and the log. The same state object is passed to the confirm button and to each log row,
 * so they can replace the loaded data. The adding flag opens and closes the dialog and is also
 * handed to the status item.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.LocalDate

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.solnevel.client.net.CycleLogRow
import online.solnevel.client.net.ApiCrm
import online.solnevel.client.net.CycleData

/**
 * Maps a phase code to its colour; a code not listed here falls back to the theme's outline colour
 * where the dots are drawn.
 */
internal val PHASE_COLORS = mapOf(
    "menstrual" to Color(0xFFD94F4F),
    "follicular" to Color(0xFF22C29B),
    "ovulation" to Color(0xFFF4B740),
    "luteal" to Color(0xFF8B7FD4),
)

/** Menstrual cycle calendar: visual phase ruler + log + add-period dialog. */
@Composable
fun CycleScreen(onBack: () -> Unit) {
    // Kept as a MutableState rather than only a delegate, so reloadCycle and child composables can
    // write to it. The delegate below is just for reading.
    val dataState = remember { mutableStateOf<CycleData?>(null) }
    val data by dataState
    val adding = remember { mutableStateOf(false) }
    // Holds the chosen date as a text value, starting from today's date, so the dialog opens with
    // today already filled in.
    val newDate = remember { mutableStateOf(LocalDate.now().toString()) }
    val saveError = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val tick = rememberTick()

    // The Unit key makes this load run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reloadCycle(dataState) }

    Scaffold(
        topBar = { ScreenTopBar("Менструальный календарь", onBack) },
    ) { inner ->
        val d = data
        // Null means the first load has not finished yet.
        if (d == null) SkeletonList(Modifier.padding(inner)) else {
        LazyColumn(Modifier.fillMaxSize().padding(inner), contentPadding = PaddingValues(Spacing.lg)) {
            item { CycleStatusItem(d.status, adding, saveError) }
            // The heading is only added when there are phases, so an empty cycle shows no lone
            // title.
            if (d.phases.isNotEmpty()) item { BlockTitle("Фазы цикла") }
            items(d.phases.size) { i ->
                val ph = d.phases[i]
                Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Dot(PHASE_COLORS[ph.code] ?: MaterialTheme.colorScheme.outline)
                    Spacer(Modifier.width(8.dp))
                    Column { Text(ph.name, fontWeight = FontWeight.SemiBold); if (ph.hint.isNotBlank()) MutedText(ph.hint) }
                }
            }
            // The same rule as for phases: the log heading appears only when the log has entries.
            if (d.log.isNotEmpty()) item { BlockTitle("Журнал") }
            items(d.log.size) { i -> CycleLogItem(i, d, scope, dataState) }
        }
        }
    }

    // The dialog exists only while adding is true; dismissing it and pressing the close button
    // both set it back to false.
    if (adding.value) {
        AlertDialog(onDismissRequest = { adding.value = false },
            confirmButton = { CycleScreenButton(scope, tick, newDate, adding, dataState, saveError) },
            dismissButton = { TextButton(onClick = { adding.value = false }) { Text("Закрыть") } },
            title = { Text("Месячные") }, text = {
                Column {
                    DateField("Первый день", newDate.value, { newDate.value = it }, Modifier.fillMaxWidth(), allowFuture = false)
                    // An error line appears under the date field only while saveError holds a
                    // message.
                    saveError.value?.let {
                        Spacer(Modifier.height(6.dp))
                        Text(it, color = danger, fontSize = 12.sp)
                    }
                }
            })
    }
}

/** Reloads the cycle; a failure shows an empty cycle rather than an endless skeleton. */
internal suspend fun reloadCycle(data: MutableState<CycleData?>) {
    // Any exception from the request is caught here. The state then gets a default CycleData,
    // which is never null, so the screen leaves the skeleton either way.
    data.value = runCatching { ApiCrm.cycle() }.getOrElse { CycleData() }
}

/** One logged period start, with its deletion. */
@Composable
internal fun CycleLogRowContent(row: CycleLogRow, scope: CoroutineScope, data: MutableState<CycleData?>) {
    Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // A weight of 1f makes the text column take all the leftover width, which keeps the delete
        // button at the right edge.
        Column(Modifier.weight(1f)) {
            Text("Начало: ${formatDate(row.start_date)}", fontWeight = FontWeight.SemiBold)
            if (row.note.isNotBlank()) MutedText(row.note)
        }
        // The delete and the reload run one after the other in the same coroutine, so the reload
        // always follows the finished delete. A failed delete is swallowed by runCatching, and the
        // list is still refreshed from the server.
        TextButton(onClick = { scope.launch { runCatching { ApiCrm.deleteCycleStart(row.start_date) }; reloadCycle(data) } }) {
            Text("Удалить", color = danger)
        }
    }
}
