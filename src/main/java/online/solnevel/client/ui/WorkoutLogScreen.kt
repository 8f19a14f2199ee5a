/*
 * Renders the workout journal screen with three tabs: logged days, per-exercise weight progress
 * and the exercise library. WorkoutLogScreen owns the shared state: the loaded log, which is null
 * until the first load and shows a skeleton meanwhile, the library, and the day being edited. A
 * non-null editing day opens WorkoutDayEditor as a full-screen dialog over the tabs. The editor's
 * save and delete callbacks run coroutines in the screen's scope and hand both state holders to
 * the save helpers; on failure they show a toast and reload the journal. ExerciseNameField offers
 * autocomplete from the merged logged and library names.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import java.time.LocalDate

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import online.solnevel.client.net.ApiCrm
import online.solnevel.client.net.ExerciseLibrary
import online.solnevel.client.net.ProgressPoint
import online.solnevel.client.net.WorkoutDay
import online.solnevel.client.net.WorkoutLog
import online.solnevel.client.net.WorkoutSet
import online.solnevel.client.ui.Spacing.lg
import online.solnevel.client.ui.Spacing.md
import online.solnevel.client.ui.Spacing.sm
import online.solnevel.client.ui.Spacing.xl

@Composable
fun WorkoutLogScreen(onBack: () -> Unit) {
    // Selected tab: 0 journal, 1 progress, 2 library. Any other value falls into the library
    // branch of the when below.
    var tab by remember { mutableIntStateOf(0) }
    // The state holder itself is kept as well as the delegate, because reload and the save helpers
    // take it as a parameter and write into it from coroutines; null means not loaded yet.
    val logState = remember { mutableStateOf<WorkoutLog?>(null) }
    var log by logState
    var library by remember { mutableStateOf(ExerciseLibrary()) }
    // A non-null value opens the editor. It is kept as a holder for the same reason as logState,
    // since the save helpers receive it.
    val editingState = remember { mutableStateOf<WorkoutDay?>(null) }
    var editing by editingState
    val scope = rememberCoroutineScope()

    // Binds the top-level reload to this screen's logState so the first load and the failure
    // handlers can call it without arguments.
    suspend fun reload() = reload(logState)

    // Keyed on Unit, so it runs once when the screen enters composition. The journal loads before
    // the library, and a library failure falls back to an empty ExerciseLibrary, so suggestions
    // and the library tab still render.
    LaunchedEffect(Unit) {
        reload()
        library = runCatching { ApiCrm.exerciseLibrary() }.getOrDefault(ExerciseLibrary())
    }

    // The floating button appears on the journal tab only. It opens the editor with a WorkoutDay
    // holding today's ISO date (yyyy-MM-dd from LocalDate.toString), and the editor treats it as
    // new.
    Scaffold(
        topBar = { ScreenTopBar("Тренировки", onBack) },
        floatingActionButton = {
            if (tab == 0) ExtendedFloatingActionButton(
                text = { Text("Записать тренировку") },
                icon = { Icon(Icons.Outlined.Add, contentDescription = null) },
                onClick = { editing = WorkoutDay(LocalDate.now().toString()) },
                containerColor = coral, contentColor = Color.White,
            )
        },
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            // Switching tabs only changes the index; it does not reload the journal.
            TabRow(
                selectedTabIndex = tab,
                containerColor = MaterialTheme.colorScheme.background,
                tabs = {
                    Tab(tab == 0, onClick = { tab = 0 }, text = { Text("Журнал", fontWeight = FontWeight.SemiBold) })
                    Tab(tab == 1, onClick = { tab = 1 }, text = { Text("Прогресс", fontWeight = FontWeight.SemiBold) })
                    Tab(tab == 2, onClick = { tab = 2 }, text = { Text("База упражнений", fontWeight = FontWeight.SemiBold) })
                },
            )
            // Copied into a local val so the null check below smart-casts; a delegated var cannot
            // be smart-cast.
            val current = log
            // The skeleton shows on every tab until the first reload assigns a value. reload
            // always assigns a non-null log, so the skeleton goes away even when loading fails.
            if (current == null) {
                SkeletonList()
            } else when (tab) {
                // Tapping a day puts that existing day into editing, which opens the editor below.
                0 -> JournalTab(current) { editing = it }
                // Progress gets only the exercise names; it fetches each series itself.
                1 -> ProgressTab(current.exercises)
                else -> LibraryTab(library)
            }
        }
    }

    // Composed after the Scaffold as a Dialog, so it overlays the tabs. Suggestions merge logged
    // and library names, then de-duplicate and sort them, and are recomputed only when log or
    // library change. For example, ["Squat"] plus ["Bench press", "Squat"] gives ["Bench press",
    // "Squat"].
    editing?.let { day ->
        val names = remember(log, library) {
            ((log?.exercises ?: emptyList()) + library.items.map { it.name }).distinct().sorted()
        }
        // onSave returns the launched Job so the editor can clear its busy flag when the save
        // ends.
        WorkoutDayEditor(
            day = day,
            allNames = names,
            onClose = { editing = null },
            onDelete = { scope.launch {
                // Deleting is done by saving the day with no items. If that fails, the editor is
                // closed and the journal reloaded, so the user sees the server's current state.
                runCatching { saveEmptyDayAndReload(day, editingState, logState) }
                    .onFailure { uiToast("Не удалось удалить"); editing = null; reload() }
            } },
            onSave = { date, items -> scope.launch {
                // A failed save keeps the editor open with the rows typed by the user. A day moved
                // to another date leaves its old date.
                runCatching { saveWorkoutDayAndReload(date, items, day, editingState, logState) }
                    .onFailure { uiToast("Не удалось сохранить"); reload() }
            } },
        )
    }
}

// ── Журнал ───────────────────────────────────────────────
/** Reloads the journal; a failure shows an empty one, never the skeleton again. */
internal suspend fun reload(log: MutableState<WorkoutLog?>) {
    // The result is written into the state holder, so every composable reading it recomposes. It
    // is called from the first LaunchedEffect and from the editor's failure handlers.
    log.value = runCatching { ApiCrm.workoutLog() }.getOrDefault(WorkoutLog())
}

/**
 * Lists the days in the order of log.days. Each card shows the formatted date and one line per
 * logged entry.
 */
@Composable
private fun JournalTab(log: WorkoutLog, onDayClick: (WorkoutDay) -> Unit) {
    // With no days, the empty state is centered and the return skips the list.
    if (log.days.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            EmptyState(
                emoji = "🏋️",
                title = "Тренировок пока нет",
                text = "Записывайте упражнения, веса и повторы — тренер увидит прогресс, а вы — график рабочих весов.",
            )
        }
        return
    }
    // The 96.dp bottom padding lets the last card scroll clear of the extended floating button
    // shown on this tab.
    LazyColumn(contentPadding = PaddingValues(start = lg, top = lg, end = lg, bottom = 96.dp)) {
        // Items are index-based without keys, so cards are identified by position only.
        items(log.days.size) { i ->
            val day = log.days[i]
            ElevatedCard(
                onClick = { onDayClick(day) },
                modifier = Modifier.fillMaxWidth().padding(bottom = sm),
            ) {
                Column(Modifier.padding(14.dp)) {
                    Text(formatDate(day.date), fontWeight = FontWeight.Bold)
                    // One muted line per entry, so an exercise entered twice in a day is listed
                    // twice.
                    for (s in day.items) {
                        MutedText(s.exercise_name)
                    }
                }
            }
        }
    }
}

// ── Прогресс ─────────────────────────────────────────────
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ProgressTab(exercises: List<String>) {
    // Defaults to the first exercise. It is remembered without a key, so the choice survives later
    // changes to the list.
    var picked by remember { mutableStateOf(exercises.firstOrNull()) }
    var series by remember { mutableStateOf<List<ProgressPoint>>(emptyList()) }
    // Restarts whenever picked changes, and LaunchedEffect cancels the previous fetch. A failed
    // fetch or a null pick gives an empty series.
    LaunchedEffect(picked) {
        series = picked?.let { runCatching { ApiCrm.workoutProgress(it) }.getOrNull() } ?: emptyList()
    }
    // The effect is declared above this early return; with no exercises, picked is null and the
    // effect leaves series empty.
    if (exercises.isEmpty()) {
        Box(Modifier.fillMaxSize().padding(xl), contentAlignment = Alignment.Center) {
            MutedText("График появится, когда в журнале будут упражнения с весом.")
        }
        return
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(lg)) {
        // One chip per exercise. Tapping a chip changes picked, which triggers the fetch above.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            exercises.forEach { x ->
                val sel = picked == x
                FilterChip(
                    selected = sel,
                    onClick = { picked = x },
                    label = { Text(x) },
                    shape = pill,
                )
            }
        }
        Spacer(Modifier.height(lg))
        // Points without a weight are dropped here, and every later !! relies on this filter.
        val pts = series.filter { it.weight != null }
        if (pts.isEmpty()) {
            MutedText("По этому упражнению пока нет записей с весом.")
        } else {
            ElevatedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp)) {
                    Text("Рабочий вес, кг", fontWeight = FontWeight.Bold)
                    MutedText("За день берётся максимальный вес")
                    Spacer(Modifier.height(sm))
                    // The chart gets the weights in series order.
                    LineChart(pts.map { it.weight!! })
                    Spacer(Modifier.height(sm))
                    // Compares the first and last weighted points. For example, weights 60.0,
                    // 62.5, 65.0 give diff 5.0, a "+" prefix and the success colour.
                    val first = pts.first().weight!!
                    val last = pts.last().weight!!
                    val diff = last - first
                    // A single point gives no delta text and diff 0, so the line still uses the
                    // success colour; a drop such as 65 to 60 has no "+" and uses danger.
                    val delta = if (pts.size > 1) " (${if (diff >= 0) "+" else ""}${fmtNum(diff)})" else ""
                    Text(
                        "${fmtNum(first)} → ${fmtNum(last)} кг$delta",
                        color = if (diff >= 0) success else danger,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            Spacer(Modifier.height(md))
            // Rows run in reverse series order, so the last chart point is listed first, with
            // volume appended only when present.
            for (p in pts.asReversed()) {
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Text(formatDate(p.log_date), Modifier.weight(1f))
                    Text("${fmtNum(p.weight!!)} кг", fontWeight = FontWeight.SemiBold)
                    p.volume?.let {
                        Text("  · ${fmtNum(it)}", color = MaterialTheme.colorScheme.outline)
                    }
                }
            }
        }
    }
}

// ── База упражнений ──────────────────────────────────────
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun LibraryTab(library: ExerciseLibrary) {
    // The empty string means all categories; any other value must equal a category exactly.
    var filter by remember { mutableStateOf("") }
    // A blank filter keeps every item; otherwise only items whose category equals the filter are
    // kept.
    val visible = library.items.filter { filter.isBlank() || it.category == filter }

    // The first item holds the explanation and the category chips, so they scroll with the list.
    LazyColumn(contentPadding = PaddingValues(lg)) {
        item {
            Text(
                "Пополняется тренером и по каждому клиенту отдельно. Если его нет в списке для клиента, значит он ещё не подключён — спросите тренера.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.outline,
                modifier = Modifier.padding(bottom = sm),
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier.padding(bottom = md),
            ) {
                // The "All" chip shows the total item count, not the filtered count.
                FilterChip(
                    selected = filter.isEmpty(),
                    onClick = { filter = "" },
                    label = { Text("Все · ${library.items.size}") },
                    shape = pill,
                )
                // One chip per category from library.categories, which is separate from the
                // categories on the items.
                library.categories.forEach { c ->
                    FilterChip(
                        selected = filter == c,
                        onClick = { filter = c },
                        label = { Text(c) },
                        shape = pill,
                    )
                }
            }
        }
        // Also shown when the library is empty, for example after a failed library load.
        if (visible.isEmpty()) {
            item {
                MutedText("В этой категории упражнений не нашлось.")
            }
        }
        items(visible.size) { i ->
            val x = visible[i]
            // Items whose scope is "trainer" or "client" get the badge; every other scope shows
            // none.
            val custom = x.scope == "trainer" || x.scope == "client"
            ListItem(
                headlineContent = { Text(x.name, fontWeight = FontWeight.SemiBold) },
                supportingContent = { Text(x.category) },
                trailingContent = {
                    if (custom) Badge(containerColor = MaterialTheme.colorScheme.tertiaryContainer) { Text("своё") }
                },
            )
            // A divider follows every item, including the last.
            HorizontalDivider()
        }
    }
}

// ── Редактор тренировки ──────────────────────────────────
@Composable
private fun WorkoutDayEditor(
    day: WorkoutDay,
    allNames: List<String>,
    onClose: () -> Unit,
    onDelete: () -> Unit,
    onSave: (String, List<WorkoutSet>) -> Job,
) {
    // The date is free text; it is only trimmed on save, with no format check here.
    var date by remember { mutableStateOf(day.date) }
    // Controls the delete confirmation dialog shown at the bottom of this composable.
    var confirmDel by remember { mutableStateOf(false) }
    // Built once from the day. A new day starts with one blank row; existing entries become
    // strings, with null shown as "". For example, reps 8 becomes "8" and a missing weight becomes
    // "".
    val rows = remember {
        mutableStateListOf<RowState>().apply {
            if (day.items.isEmpty()) add(RowState())
            else day.items.forEach { add(RowState(it.exercise_name, it.weight?.let { fmtNum(it) } ?: "", it.reps?.toString() ?: "", it.sets?.toString() ?: "")) }
        }
    }
    // Set when save or delete starts; it blocks repeat taps until the caller closes the editor, or
    // until a save ends with the editor still open (a failed one).
    var busy by remember { mutableStateOf(false) }

    // usePlatformDefaultWidth = false lets the Surface fill the screen; a back press or outside
    // dismissal calls onClose.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(Modifier.fillMaxSize()) {
                // The title depends on whether the day already had entries, not on the rows being
                // typed.
                ScreenTopBar(if (day.items.isEmpty()) "Новая тренировка" else "Тренировка", onClose)
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(lg)) {
                    OutlinedTextField(
                        value = date,
                        onValueChange = { date = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Дата") },
                        singleLine = true,
                        shape = fieldShape,
                    )
                    Spacer(Modifier.height(md))
                    // Each field writes a copy into rows[i]. Replacing the element is what the
                    // state list observes, so each edit recomposes.
                    rows.forEachIndexed { i, r ->
                        ExerciseNameField(r.name, allNames, { rows[i] = r.copy(name = it) }, Modifier.fillMaxWidth())
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            OutlinedTextField(
                                value = r.weight,
                                onValueChange = { rows[i] = r.copy(weight = it) },
                                modifier = Modifier.weight(1f),
                                label = { Text("Вес") },
                                singleLine = true,
                                shape = fieldShape,
                            )
                            OutlinedTextField(
                                value = r.reps,
                                onValueChange = { rows[i] = r.copy(reps = it) },
                                modifier = Modifier.weight(1f),
                                label = { Text("Повторы") },
                                singleLine = true,
                                shape = fieldShape,
                            )
                            OutlinedTextField(
                                value = r.sets,
                                onValueChange = { rows[i] = r.copy(sets = it) },
                                modifier = Modifier.weight(1f),
                                label = { Text("Подходы") },
                                singleLine = true,
                                shape = fieldShape,
                            )
                        }
                        Spacer(Modifier.height(sm))
                    }
                    // Appends a blank row. Rows cannot be removed here; rows with blank names are
                    // dropped on save instead.
                    TextButton(onClick = { rows.add(RowState()) }) { Text("+ Упражнение") }
                }
                Row(Modifier.fillMaxWidth().padding(lg)) {
                    // Delete is offered only for a day that already has entries.
                    if (day.items.isNotEmpty()) {
                        OutlinedButton(enabled = !busy, onClick = { confirmDel = true }) { Text("Удалить") }
                    }
                    Spacer(Modifier.weight(1f))
                    // Only rows with a non-blank name are sent. A comma is treated as a decimal
                    // point, so "62,5" becomes 62.5, and text that does not parse, such as "8 "
                    // with a space, becomes null.
                    Button(
                        enabled = !busy,
                        onClick = {
                            busy = true
                            onSave(date.trim(), rows.filter { it.name.isNotBlank() }.map {
                                WorkoutSet(
                                    exercise_name = it.name.trim(),
                                    weight = it.weight.replace(',', '.').toDoubleOrNull(),
                                    reps = it.reps.toIntOrNull(),
                                    sets = it.sets.toIntOrNull(),
                                )
                            }).invokeOnCompletion { busy = false }
                        },
                    ) { Text("Сохранить") }
                }
            }
            // Confirming sets busy without clearing it, since onDelete returns no Job; the editor
            // stays locked until the caller closes it.
            if (confirmDel) {
                AlertDialog(
                    onDismissRequest = { confirmDel = false },
                    title = { Text("Удалить тренировку?") },
                    confirmButton = {
                        TextButton(onClick = { confirmDel = false; busy = true; onDelete() }) { Text("Удалить") }
                    },
                    dismissButton = {
                        TextButton(onClick = { confirmDel = false }) { Text("Отмена") }
                    },
                )
            }
        }
    }
}

// ── Поле «Упражнение» с автодополнением ──────────────────
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun ExerciseNameField(value: String, allNames: List<String>, onChange: (String) -> Unit, modifier: Modifier) {
    // Records whether the menu was requested; it is shown only when there are also matches.
    var open by remember { mutableStateOf(false) }
    // Case-insensitive substring matches that differ from the typed text, at most six. For
    // example, "bench" against ["Bench press", "Incline bench", "Squat"] gives the first two.
    val hits = allNames.filter { value.isNotBlank() && it.contains(value, ignoreCase = true) && it != value }.take(6)
    ExposedDropdownMenuBox(expanded = open && hits.isNotEmpty(), onExpandedChange = { open = it }, modifier = modifier) {
        // Typing reopens the menu, so suggestions reappear after a dismissal.
        OutlinedTextField(
            value = value,
            onValueChange = { onChange(it); open = true },
            modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryEditable),
            label = { Text("Упражнение") },
            singleLine = true,
            shape = fieldShape,
        )
        // Picking a suggestion writes it and closes the menu. The exact match is then excluded
        // from hits, so it does not reappear.
        ExposedDropdownMenu(expanded = open && hits.isNotEmpty(), onDismissRequest = { open = false }) {
            hits.forEach { s ->
                DropdownMenuItem(
                    text = { Text(s) },
                    onClick = { onChange(s); open = false },
                )
            }
        }
    }
}
