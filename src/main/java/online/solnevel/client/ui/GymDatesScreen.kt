/*
 * Shows the gym dates stored on the server and lets the user add and remove them. The list is
 * loaded once through Api. Each change goes through the local save function: adding uses the date
 * dialog and removing uses a card's close button, and save sends the whole new list to
 * Api.setGymDates. The list, the loading flag, the load error and the dialog flag live in
 * remembered Compose state. One when block picks which view is drawn: a spinner, the error, the
 * empty note or the list.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

import kotlinx.coroutines.launch

import online.solnevel.client.net.Api

// Даты, когда тренирующийся идёт в зал — тренер составляет под них план.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GymDatesScreen(onBack: () -> Unit) {
    // Holds date strings. Those added here come from LocalDate.toString in yyyy-MM-dd form, and
    // the string comparison and sorting below rely on that form.
    var dates by remember { mutableStateOf<List<String>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var showPicker by remember { mutableStateOf(false) }
    // Save requests run in this scope, so a save still pending when the screen leaves composition
    // is cancelled with it.
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }

    // The Unit key makes the load run once, when the screen first enters composition, and not
    // again on recomposition.
    LaunchedEffect(Unit) {
        // A failed load shows its error instead of the list, and no date can be added: a save
        // from the empty list would replace the dates stored on the server.
        runCatching { dates = Api.gymDates() }.onFailure { loadError = it.message ?: "Ошибка загрузки" }
        // This runs after success and after failure alike, because runCatching keeps the exception
        // from escaping the block.
        loading = false
    }
    // Both callers pass a list built from the current dates, so each save includes any earlier
    // change that has not yet come back from the server.
    fun save(newDates: List<String>) {
        // newDates is shown at once, so a second change made before this save returns starts
        // from it; then the list the server returns replaces it. On failure the old list comes
        // back and the message goes to the snackbar.
        val old = dates
        dates = newDates
        scope.launch {
            try { dates = Api.setGymDates(newDates) }
            catch (e: Exception) { dates = old; snack.showSnackbar(e.message ?: "Ошибка сохранения") }
        }
    }
    if (showPicker) {
        // The state is created inside the if, so it is dropped when the dialog closes and each
        // opening starts with no date selected.
        val ps = rememberDatePickerState()
        DatePickerDialog(
            onDismissRequest = { showPicker = false },
            confirmButton = {
                TextButton(onClick = {
                    ps.selectedDateMillis?.let { ms ->
                        val d = Instant.ofEpochMilli(ms)
                            .atZone(ZoneOffset.UTC).toLocalDate().toString()
                        // The picked day is read from the picker's millis in UTC. Today's date
                        // comes from the device clock in its default time zone.
                        val today = LocalDate.now().toString()
                        // ISO dates compare correctly as strings; past and duplicate dates are ignored
                        if (d >= today && d !in dates) save((dates + d).sorted())
                    }
                    showPicker = false
                }) { Text("Добавить") }
            },
            dismissButton = { TextButton(onClick = { showPicker = false }) { Text("Отмена") } },
        ) { DatePicker(state = ps) }
    }
    Scaffold(
        topBar = { ScreenTopBar("Даты в зале", onBack) },
        snackbarHost = { SnackbarHost(snack) },
        floatingActionButton = {
            if (loadError == null) ExtendedFloatingActionButton(
                onClick = { showPicker = true },
                containerColor = green, contentColor = Color.White,
            ) { Text("Добавить дату") }
        },
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            Text(
                "Отметьте дни, когда пойдёте в зал, — тренер подготовит план тренировки на каждую дату.",
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.outline, fontSize = 13.sp,
            )
            // Order matters. The list is still empty while loading, so the loading case must come
            // before the empty case or the empty note would show during the load. A load error
            // also leaves the list empty, so the error case must come first as well.
            when {
                loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                loadError != null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // The non-null assertion is needed because a delegated var cannot be
                    // smart-cast. The branch condition has already checked that the value is not
                    // null.
                    ErrorText(loadError!!)
                }
                // This branch is also reached after the last date is removed.
                dates.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Дат пока нет — добавьте первую", color = MaterialTheme.colorScheme.outline)
                }
                else -> LazyColumn(contentPadding = PaddingValues(16.dp)) {
                    // Lazy list keys must be unique. The duplicate check on add keeps the dates
                    // added from this screen unique.
                    items(dates, key = { it }) { d ->
                        ElevatedCard(Modifier.fillMaxWidth()) {
                            Row(
                                Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(Icons.Filled.FitnessCenter, null, tint = green)
                                Spacer(Modifier.width(12.dp))
                                Text(formatDate(d), Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                                // List minus an element removes its first occurrence. The list
                                // read here is the current one, including any save still in
                                // flight.
                                IconButton(onClick = { save(dates - d) }) {
                                    Icon(Icons.Filled.Close, "Удалить")
                                }
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                    }
                    // Leaves 64 dp below the last card, so the last card can scroll up past the
                    // floating add button that sits over the list.
                    item { Spacer(Modifier.height(64.dp)) }
                }
            }
        }
    }
}
