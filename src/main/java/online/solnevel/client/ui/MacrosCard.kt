/*
 * Renders a daily-norm card that compares what was eaten, passed in by the caller, against calorie
 * and macro targets fetched through ApiCrm. The activity and goal codes live in Compose state,
 * seeded from SharedPreferences. Picking a chip changes one of them, which restarts an effect that
 * saves both codes and fetches the targets again. The selectable options are fetched once, when
 * the card enters composition. Nothing is drawn until a target arrives; after that the card shows
 * either the message for missing data or four MacroBar rows.
 */
package online.solnevel.client.ui

import android.content.Context
import androidx.compose.foundation.layout.*
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.solnevel.client.net.ApiCrm
import online.solnevel.client.net.MacroOptions
import online.solnevel.client.net.Macros

/**
 * «Норма на день»: сводка съеденного за день и дневная норма ккал/БЖУ.
 * Если сведений для расчёта мало — призыв обратиться к специалисту.
 * Фактор активности и цель — настраиваются здесь же и запоминаются на устройстве
 * (`SharedPreferences`), пересчёт идёт тут же, без полной перезагрузки раздела.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MacrosCard(eatenKcal: Int, eatenP: Double, eatenF: Double, eatenC: Double) {
    val ctx = LocalContext.current
    // remember keeps the same preferences handle across recompositions, so it is not looked up
    // again on each frame.
    val prefs = remember { ctx.getSharedPreferences("ht_macros", Context.MODE_PRIVATE) }

    // The saved codes are read only when this state is first created. If nothing is saved yet, the
    // codes fall back to "moderate" and "keep".
    var activity by remember { mutableStateOf(prefs.getString("activity", "moderate") ?: "moderate") }
    var goal by remember { mutableStateOf(prefs.getString("goal", "keep") ?: "keep") }
    var target by remember { mutableStateOf<Macros?>(null) }
    var options by remember { mutableStateOf(MacroOptions()) }
    var settingsOpen by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // If the request throws, runCatching replaces the result with a fresh MacroOptions().
        options = runCatching { ApiCrm.macroOptions() }
            .getOrDefault(MacroOptions())
    }
    // This effect is keyed on both codes, so it runs on first composition and again whenever a
    // chip changes either code. The codes are saved before the fetch, so the choice is kept even
    // when the fetch fails.
    LaunchedEffect(activity, goal) {
        prefs.edit().putString("activity", activity).putString("goal", goal).apply()
        // A failed fetch sets target to null, and the early return below then draws nothing.
        target = runCatching { ApiCrm.macros(activity, goal) }.getOrNull()
    }

    // This return happens before any card is emitted, so until target is set the composable
    // renders no UI at all.
    val t = target ?: return

    ElevatedCard(Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Норма на день", fontWeight = FontWeight.Bold)
                    if (t.ok) MutedText("BMR ${fmtNum(t.bmr)} ккал · ${t.activity_label.lowercase()} · ${t.goal_label.lowercase()}")
                }
                IconButton(onClick = { settingsOpen = !settingsOpen }) {
                    Icon(Icons.Default.Settings, null)
                }
            }

            if (!t.ok) {
                // This branch runs when the server reports that it could not compute a norm. A
                // blank message is replaced by the built-in hint.
                MutedText(t.message.ifBlank { "Для расчёта нужны рост, вес и дата рождения — их вносит специалист в карточке." })
            } else {
                Spacer(Modifier.height(8.dp))
                MacroBar("Калории", eatenKcal.toDouble(), t.target_kcal?.toDouble(), "ккал", coral)
                MacroBar("Белки", eatenP, t.protein_g?.toDouble(), "г", green)
                MacroBar("Жиры", eatenF, t.fat_g?.toDouble(), "г", gold)
                MacroBar("Углеводы", eatenC, t.carbs_g?.toDouble(), "г", indigo)
            }

            // The settings rows stay hidden while options.activity is empty, even if settingsOpen
            // is true.
            if (settingsOpen && options.activity.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                Text("Активность", fontSize = 12.sp, color = MaterialTheme.colorScheme.outline)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    options.activity.forEach { o ->
                        FilterChip(selected = activity == o.code, onClick = { activity = o.code }, label = { Text(o.label) })
                    }
                }
                Text("Цель", fontSize = 12.sp, color = MaterialTheme.colorScheme.outline)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    options.goal.forEach { o ->
                        FilterChip(selected = goal == o.code, onClick = { goal = o.code }, label = { Text(o.label) })
                    }
                }
            }
        }
    }
}

/** Строка «съел / норма» с полосой-прогрессом. */
@Composable
private fun MacroBar(label: String, value: Double, target: Double?, unit: String, color: Color) {
    // A null target skips this nutrient's row entirely.
    val tgt = target ?: return
    // A target of zero or less gives frac 0. For example, 2300 eaten against a 2000 target gives
    // 1.15, which is over 1.1, so the danger color is used; 2200 gives exactly 1.1 and keeps the
    // normal color.
    val frac = if (tgt > 0) (value / tgt).toFloat() else 0f
    Column(Modifier.padding(vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            Text(label, fontSize = 13.sp, modifier = Modifier.weight(1f))
            Text("${fmtNum(value)} / ${fmtNum(tgt)} $unit", fontSize = 13.sp,
                color = if (frac > 1.1f) danger else MaterialTheme.colorScheme.onSurface)
        }
        // The bar is clamped to the range 0..1, so any overshoot shows only as a full bar in the
        // danger color.
        LinearProgressIndicator(
            progress = { frac.coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth().height(6.dp),
            color = if (frac > 1.1f) danger else color,
            trackColor = MaterialTheme.colorScheme.surfaceVariant,
        )
    }
}
