/*
 * Shows a client's assignments, fetched with Api.assignments(), as a list filtered by completion
 * and made of expandable cards whose details are read from each row's JSON data according to its
 * assignment_type. ClientPlansScreen owns the list state and refills it through reload() three
 * ways: once on entry, every 20 seconds after that, and on pull-to-refresh. reload() swallows
 * failures, so the previous list stays on screen. The filtered rows, along with the full
 * listState, go to ClientPlansScreenBoxContent. PlanCard draws one row and hands completion
 * toggles and workout starts back through callbacks, while PlanDetails and NutritionMealsView turn
 * missing or malformed JSON into empty text or zero values.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.automirrored.filled.DirectionsWalk
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.Medication
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Science
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import online.solnevel.client.net.Api
import online.solnevel.client.net.AssignmentRow

/**
 * Maps each assignment_type to a display label and an icon. PlanCard falls back to the raw type
 * string and the Assignment icon for any type not listed here.
 */
private val TYPE_META: Map<String, Pair<String, ImageVector>> = mapOf(
    "training_plan" to ("Тренировка" to Icons.Filled.FitnessCenter),
    "analysis" to ("Анализы" to Icons.Filled.Science),
    "nutrition_plan" to ("Питание" to Icons.Filled.Restaurant),
    "recommendation" to ("Рекомендация" to Icons.AutoMirrored.Filled.Assignment),
    "medication" to ("Медикаменты" to Icons.Filled.Medication),
    "step_plan" to ("Шаги" to Icons.AutoMirrored.Filled.DirectionsWalk),
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClientPlansScreen(
    onStartWorkout: (assignmentId: Int) -> Unit,
    onBookConsultation: () -> Unit,
) {
    // The MutableState object is kept as well as the delegate so that reload() and the box content
    // can write to it directly, and `list` reads the same state.
    val listState = remember { mutableStateOf<List<AssignmentRow>>(emptyList()) }
    var list by listState
    // Stays true only until the first reload finishes, showing the skeleton. Later reloads run
    // behind the existing list.
    var loading by remember { mutableStateOf(true) }
    var refreshing by remember { mutableStateOf(false) }
    // Any value other than "active" or "done" shows every row.
    var filter by remember { mutableStateOf("active") } // active / done / all
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val tick = rememberTick()

    // Has no parameters, so the call with an argument inside it resolves to the top-level
    // reload(list).
    suspend fun reload() = reload(listState)

    // Автообновление списка назначений.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once when the screen enters composition, and the endless
        // loop is cancelled when it leaves. `loading` is cleared even after a failed first fetch,
        // and the empty list then shows.
        reload(); loading = false
        while (true) {
            // The poll is not coordinated with pull-to-refresh, so two reloads can overlap, and
            // whichever finishes last sets the list.
            delay(20_000)
            reload()
        }
    }

    // Recomputed on every recomposition, with a null completed_at meaning active. With 3 rows of
    // which one has completed_at set, "active" shows 2, "done" shows 1 and "all" shows 3.
    val shown = when (filter) {
        "active" -> list.filter { it.completed_at == null }
        "done" -> list.filter { it.completed_at != null }
        else -> list
    }

    Scaffold(
        topBar = { HtMediumTopBar("Мои назначения") },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            Row(
                Modifier.padding(horizontal = Spacing.lg),
                horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            ) {
                FilterChip(selected = filter == "active", onClick = { filter = "active" }, label = { Text("Активные") }, shape = pill)
                FilterChip(selected = filter == "done", onClick = { filter = "done" }, label = { Text("Выполненные") }, shape = pill)
                FilterChip(selected = filter == "all", onClick = { filter = "all" }, label = { Text("Все") }, shape = pill)
            }
            when {
                // The skeleton shows only before the first load. On refresh, reload() catches its
                // own errors, so `refreshing = false` is reached after a failed request too and
                // the indicator stops.
                loading -> SkeletonList()
                else -> PullToRefreshBox(
                    isRefreshing = refreshing,
                    onRefresh = {
                        scope.launch { refreshing = true; reload(); refreshing = false }
                    },
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // Receives both the filtered rows and listState, so it can see the whole list
                    // and not only what the current filter shows.
                    ClientPlansScreenBoxContent(shown, onBookConsultation, tick, scope, onStartWorkout, snackbar, listState)
                }
            }
        }
    }
}

@Composable
internal fun PlanCard(row: AssignmentRow, onToggle: (Boolean) -> Unit, onStartWorkout: () -> Unit) {
    var open by remember { mutableStateOf(false) }
    val meta = TYPE_META[row.assignment_type]
    val done = row.completed_at != null
    ElevatedCard(
        Modifier.fillMaxWidth().clickable { open = !open },
        colors = if (done) CardDefaults.elevatedCardColors(containerColor = green.copy(alpha = 0.1f)) else CardDefaults.elevatedCardColors(),
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(meta?.second ?: Icons.AutoMirrored.Filled.Assignment, null, tint = green)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    // Falls back from the title to the type label to the raw type. A blank title
                    // on an "analysis" row shows "Анализы".
                    Text(
                        row.title.takeIf { it.isNotBlank() } ?: meta?.first ?: row.assignment_type,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        "${meta?.first ?: row.assignment_type} · ${row.specialist_name} · ${formatDate(row.created_at)}",
                        fontSize = 12.sp, color = MaterialTheme.colorScheme.outline,
                    )
                    // Copied into a local so that the null check below smart-casts it.
                    val dueDate = row.due_date
                    if (!dueDate.isNullOrBlank()) {
                        // Compares strings lexicographically against LocalDate.now().toString(),
                        // which matches date order only for zero-padded year-month-day strings. A
                        // due date equal to today is not overdue, and completed rows are never
                        // flagged.
                        val overdue = !done && dueDate < LocalDate.now().toString()
                        Text(
                            "Выполнить до ${formatDate(dueDate)}" + if (overdue) " — просрочено!" else "",
                            fontSize = 12.sp, fontWeight = FontWeight.Bold,
                            color = if (overdue) MaterialTheme.colorScheme.error else green,
                        )
                    }
                }
                if (done) Icon(Icons.Filled.Check, null, tint = green)
                Icon(if (open) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, null, tint = MaterialTheme.colorScheme.outline)
            }
            if (open) {
                Spacer(Modifier.height(10.dp))
                PlanDetails(row)
                Spacer(Modifier.height(12.dp))
                // The start button appears only for training plans whose data yields at least one
                // exercise from parseWorkoutExercises.
                if (row.assignment_type == "training_plan" && parseWorkoutExercises(row.data).isNotEmpty()) {
                    Button(
                        onClick = onStartWorkout, shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = green), modifier = Modifier.fillMaxWidth(),
                    ) { Text("▶ Начать тренировку") }
                    Spacer(Modifier.height(10.dp))
                }
                // Exactly one toggle button shows, and it always offers the opposite of the
                // current state.
                if (done) {
                    OutlinedButton(onClick = { onToggle(false) }, shape = RoundedCornerShape(10.dp)) { Text("Вернуть в активные") }
                } else {
                    Button(onClick = { onToggle(true) }, shape = RoundedCornerShape(10.dp), colors = ButtonDefaults.buttonColors(containerColor = green)) {
                        Text("Отметить выполненным")
                    }
                }
            }
        }
    }
}

/** Reloads the client's assignments; a failure keeps the previous list on screen. */
internal suspend fun reload(list: MutableState<List<AssignmentRow>>) {
    // runCatching catches any throwable, coroutine cancellation included, so the state changes
    // only when the request succeeds and callers always carry on to their next statement.
    runCatching { list.value = Api.assignments() }
}

/**
 * Index 0 is Monday. The weekday numbers stored in step plans index into this list, and numbers
 * outside 0..6 are dropped.
 */
private val STEP_WEEKDAYS = listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс")

@Composable
private fun PlanDetails(row: AssignmentRow) {
    // Each value is read inside runCatching, so a field with the wrong JSON shape becomes null or
    // a default instead of throwing during composition.
    when (row.assignment_type) {
        "step_plan" -> {
            // A missing or unreadable goal shows as "0 шагов в день".
            val goal = runCatching { row.data["daily_goal"]?.jsonPrimitive?.content }.getOrNull() ?: "0"
            val mode = runCatching { row.data["mode"]?.jsonPrimitive?.content }.getOrNull()
            val pf = runCatching { row.data["period_from"]?.jsonPrimitive?.content }.getOrNull() ?: ""
            val pt = runCatching { row.data["period_to"]?.jsonPrimitive?.content }.getOrNull() ?: ""
            Text("$goal шагов в день", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = green)
            Spacer(Modifier.height(4.dp))
            // "quota" mode shows a count of days per period, and any other mode lists weekdays.
            // quota_days 3 with no quota_period gives "3 дней в неделю", because only "month"
            // selects the monthly wording.
            val what = if (mode == "quota") {
                val q = runCatching { row.data["quota_days"]?.jsonPrimitive?.content }.getOrNull() ?: "0"
                val qp = runCatching { row.data["quota_period"]?.jsonPrimitive?.content }.getOrNull()
                "$q дней " + if (qp == "month") "в месяц" else "в неделю"
            } else {
                // Non-numeric entries become null and are dropped, and the rest are sorted so days
                // show Monday first. ["4","0","x","9"] becomes [0,4,9], then 9 is dropped, giving
                // "Пн, Пт".
                val wd = (runCatching { row.data["weekdays"]?.jsonArray }.getOrNull() ?: emptyList<JsonElement>())
                    .map { e ->
                        val i = runCatching { e.jsonPrimitive.content.toInt() }.getOrNull()
                        i
                    }.filterNotNull().sorted()
                val names = wd.mapNotNull { STEP_WEEKDAYS.getOrNull(it) }.joinToString(", ")
                if (names.isNotBlank()) "По дням: $names" else "Дни не выбраны"
            }
            // Each bound of the period is appended only when it is non-blank, so an open-ended
            // plan shows just its start or its end.
            Text(
                what +
                    (if (pf.isNotBlank()) " · с ${formatDate(pf)}" else "") +
                    (if (pt.isNotBlank()) " по ${formatDate(pt)}" else ""),
                fontSize = 13.sp, color = MaterialTheme.colorScheme.outline,
            )
        }
        "training_plan" -> {
            // Without an exercises array the composable returns and no details show. Entries that
            // are not objects are skipped.
            val exs = runCatching { row.data["exercises"]?.jsonArray }.getOrNull() ?: return
            for (e in exs) {
                val o = runCatching { e.jsonObject }.getOrNull() ?: continue
                Column(Modifier.padding(vertical = 4.dp)) {
                    Text(o.str("name"), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    // Only the non-blank fields are listed. sets "3", reps "" and weight "20" give
                    // "подходы: 3 · вес: 20".
                    val parts = listOfNotNull(
                        o.str("sets").takeIf { it.isNotBlank() }?.let { "подходы: $it" },
                        o.str("reps").takeIf { it.isNotBlank() }?.let { "повторы: $it" },
                        o.str("weight").takeIf { it.isNotBlank() }?.let { "вес: $it" },
                    )
                    if (parts.isNotEmpty()) Text(parts.joinToString(" · "), fontSize = 13.sp, color = MaterialTheme.colorScheme.outline)
                    if (o.str("note").isNotBlank()) Text(o.str("note"), fontSize = 13.sp)
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            }
        }
        "analysis" -> {
            // Entries without a readable name are skipped rather than shown blank.
            val arr = runCatching { row.data["analyses"]?.jsonArray }.getOrNull() ?: return
            for (a in arr) {
                val name = runCatching { a.jsonObject["name"]?.jsonPrimitive?.content }.getOrNull() ?: continue
                Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Science, null, Modifier.size(16.dp), tint = green)
                    Spacer(Modifier.width(8.dp)); Text(name, fontSize = 14.sp)
                }
            }
        }
        "nutrition_plan" -> {
            val pf = runCatching { row.data["period_from"]?.jsonPrimitive?.content }.getOrNull() ?: ""
            val pt = runCatching { row.data["period_to"]?.jsonPrimitive?.content }.getOrNull() ?: ""
            // The period header appears when at least one bound is present.
            if (pf.isNotBlank() || pt.isNotBlank()) {
                Text(
                    "Придерживаться" + (if (pf.isNotBlank()) " с ${formatDate(pf)}" else "") +
                        (if (pt.isNotBlank()) " по ${formatDate(pt)}" else ""),
                    fontSize = 13.sp, fontWeight = FontWeight.Bold, color = green,
                )
                Spacer(Modifier.height(6.dp))
            }
            val mode = runCatching { row.data["mode"]?.jsonPrimitive?.content }.getOrNull()
            // Only "structured" mode renders meals, and every other mode falls back to the
            // free-text field.
            if (mode == "structured") {
                NutritionMealsView(row.data["meals"])
            } else {
                val t = runCatching { row.data["text"]?.jsonPrimitive?.content }.getOrNull() ?: ""
                if (t.isNotBlank()) Text(t, fontSize = 14.sp)
            }
        }
        else -> {
            // Recommendations, medications and any unknown type show just their text field, and
            // nothing when it is blank.
            val t = runCatching { row.data["text"]?.jsonPrimitive?.content }.getOrNull() ?: ""
            if (t.isNotBlank()) Text(t, fontSize = 14.sp)
        }
    }
}

/**
 * A missing key gives "". Unlike mealStr and strOf, this does not wrap the jsonPrimitive access in
 * runCatching.
 */
private fun JsonObject.str(k: String) = this[k]?.jsonPrimitive?.content ?: ""

/** Клиентский вид структурированного питания: завтраки/обеды/ужины с калориями, БЖУ итогом. */
@Composable
private fun NutritionMealsView(meals: JsonElement?) {
    // Renders nothing when meals is missing or is not an array.
    val arr = runCatching { meals?.jsonArray }.getOrNull() ?: return
    Column(Modifier) {
        // Totals build up across every item of every meal while the rows are being drawn.
        var tCal = 0.0; var tP = 0.0; var tF = 0.0; var tC = 0.0
        for (m in arr) {
            val o = runCatching { m.jsonObject }.getOrNull() ?: continue
            // A blank label falls back to the meal's type, and if both are blank no heading is
            // drawn.
            val label = mealStr(o, "label").ifBlank { mealStr(o, "type") }
            if (label.isNotBlank()) Text(label, color = green, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp, bottom = 2.dp))
            for (it in runCatching { o["items"]?.jsonArray }.getOrNull() ?: emptyList()) {
                val ii = runCatching { it.jsonObject }.getOrNull() ?: continue
                val name = strOf(ii, "name"); val g = numOf(ii, "grams")
                val cal = numOf(ii, "calories"); val p = numOf(ii, "protein"); val f = numOf(ii, "fat"); val c = numOf(ii, "carbs")
                tCal += cal; tP += p; tF += f; tC += c
                Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    Text(name, Modifier.weight(1f), fontSize = 13.sp)
                    // Grams show only when positive, and both numbers are truncated by toInt().
                    // grams 150.7 and calories 98.6 show as "150г · 98 ккал".
                    Text((if (g > 0) "${g.toInt()}г · " else "") + "${cal.toInt()} ккал", fontSize = 12.sp, color = MaterialTheme.colorScheme.outline)
                }
            }
        }
        // The footer shows when any total is positive. Items of 98.6 and 200.5 kcal show as 98 and
        // 200 but total 299, because the sum is truncated only once.
        if (tCal > 0 || tP > 0 || tF > 0 || tC > 0) {
            Spacer(Modifier.height(6.dp))
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            Spacer(Modifier.height(4.dp))
            Text("Итого: ${tCal.toInt()} ккал · Б${tP.toInt()} Ж${tF.toInt()} У${tC.toInt()}", fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}

private fun mealStr(o: JsonObject, k: String) = runCatching { o[k]?.jsonPrimitive?.content }.getOrNull() ?: ""
/**
 * Text that is absent or not numeric becomes 0.0, so such an item adds nothing to the totals.
 */
private fun numOf(o: JsonObject, k: String): Double = runCatching { o[k]?.jsonPrimitive?.content?.toDouble() }.getOrNull() ?: 0.0
/**
 * A missing key or a non-primitive value gives "".
 */
private fun strOf(o: JsonObject, k: String): String = runCatching { o[k]?.jsonPrimitive?.content }.getOrNull() ?: ""
