/*
 * Renders the health tab as one pull-to-refresh scrolling list built from a remembered HealthData
 * snapshot. refreshHealth receives the user and the current snapshot and returns a replacement. It
 * runs once per user on entry and again on each pull. Each render then derives the sections from
 * that snapshot: open tasks, conclusions, active prescriptions, the first lab panel, records,
 * knowledge-base materials and providers. Most sections disappear when their data is empty, but
 * the prescription and lab panel titles always show, with a placeholder card when there is nothing
 * to list.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import online.solnevel.client.net.KbArticle
import online.solnevel.client.net.LabResult
import online.solnevel.client.net.User

@Composable
internal fun HealthScreen(
    user: User,
    pad: PaddingValues,
    onOpenIntake: () -> Unit,
    onOpenCycle: () -> Unit,
    onOpenPhotos: () -> Unit,
    showBooking: Boolean,
    onOpenBooking: () -> Unit,
) {
    // Shared by the pull handler and the knowledge-base row taps, so their coroutines are tied to
    // this composable and cancelled when it leaves the composition.
    val scope = rememberCoroutineScope()
    // Starts as a default HealthData. Each refresh passes the current value to refreshHealth, so
    // that call can build the new snapshot from the previous one.
    var data by remember { mutableStateOf(HealthData()) }
    var refreshing by remember { mutableStateOf(false) }
    var dynamicsFor by remember { mutableStateOf<LabResult?>(null) }
    var article by remember { mutableStateOf<KbArticle?>(null) }

    // The first load runs when the tab opens; a pull loads again.
    LaunchedEffect(user) { data = refreshHealth(user, data) }

    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = { scope.launch { refreshing = true; data = refreshHealth(user, data); refreshing = false } },
        modifier = Modifier.fillMaxSize().padding(pad),
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(Spacing.lg),
        ) {
            item {
                quickActions(
                    onOpenIntake = onOpenIntake,
                    onOpenCycle = onOpenCycle,
                    onOpenPhotos = onOpenPhotos,
                    showBooking = showBooking,
                    onOpenBooking = onOpenBooking,
                )
            }

            // Any status other than exactly "done" counts as open, including blank or unknown
            // ones. For example, statuses "new", "done" and "" give two cards.
            val open = data.tasks.filter { it.status != "done" }
            if (open.isNotEmpty()) {
                item { BlockTitle("Новые задачи от спеца") }
                // Indexes into the filtered list computed in this same pass, so the count and the
                // lookups always agree.
                items(open.size) { idx: Int ->
                    val t = open[idx]
                    PstCard {
                            Text(t.title, style = Type.title)
                            if (t.kind.isNotBlank()) Text(t.kind, style = Type.small, color = Palette.SubText)
                            if (t.due.isNotBlank()) Text("к ${t.due}", style = Type.small, color = Palette.SubText)
                    }
                    Spacer(Modifier.height(Spacing.sm))
                }
            }

            if (data.conclusions.isNotEmpty()) {
                item { BlockTitle("Заключения по анализам") }
                items(data.conclusions.size) { idx: Int ->
                    val c = data.conclusions[idx]
                    PstCard { Text(c.text, style = Type.body) }
                    Spacer(Modifier.height(Spacing.sm))
                }
            }

            // Активные назначения.
            item { BlockTitle("Мои назначения") }
            // Only the exact status "active" is shown. Drugs in any other state are not listed
            // anywhere on this screen.
            val activeDrugs = data.drugs.filter { it.status == "active" }
            // The section title above is always emitted, so an empty list still gets a visible
            // placeholder card instead of a bare heading.
            if (activeDrugs.isEmpty()) item { PstCard { Text("Нет активных назначений", color = Palette.SubText) } }
            items(activeDrugs.size) { idx: Int ->
                val d = activeDrugs[idx]
                PstCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(d.name, style = Type.title, modifier = Modifier.weight(1f))
                            Text("Активно", color = Palette.Accent, style = Type.small)
                        }
                        if (d.dose.isNotBlank()) Text(d.dose, style = Type.small)
                        if (d.regimen.isNotBlank()) Text(d.regimen, color = Palette.SubText, style = Type.small)
                        if (d.reason.isNotBlank()) Text("Причина: ${d.reason}", color = Palette.SubText, style = Type.small)
                        Text("Выполнение отслеживает спец", color = Palette.Muted, style = Type.small)
                }
                Spacer(Modifier.height(Spacing.sm))
            }
            // The on-demand intake picker appears only when at least one prescription is active.
            if (activeDrugs.isNotEmpty()) {
                item {
                    Text("Внеплановый приём — по требованию:", style = Type.small, color = Palette.Muted)
                    intakePicker()
                }
            }

            // Лабораторная панель: первая панель, переключатель при нескольких.
            item { BlockTitle("Лабораторная панель") }
            // Only the first panel gets a full card. With three panels, for example, panel 0 is
            // drawn and the switcher is added for the rest.
            val panel = data.panels.firstOrNull()
            if (panel == null) {
                item { PstCard { Text("Нет результатов", color = Palette.SubText) } }
            } else {
                item { panelCard(panel, dynamicsFor) }
                if (data.panels.size > 1) item { panelSwitcher(data.panels, dynamicsFor) }
                // The upload card appears only when at least one panel exists. With no results,
                // just the placeholder is shown.
                item { resultUploadCard(onUploaded = {}) }
            }

            if (data.records.records.isNotEmpty()) {
                item { BlockTitle("Записи") }
                item { recordsCard(data.records) }
            }
            // Материалы базы знаний, тап открывает статью.
            if (data.kb.isNotEmpty()) {
                item { BlockTitle("Материалы") }
                items(data.kb.size) { idx: Int ->
                    val k = data.kb[idx]
                    // The subtitle keeps the non-blank values among note and specialist name,
                    // joined by " · ". A note alone yields just the note.
                    HubRow("📘", k.title, listOf(k.note, k.specialist_name).filter { it.isNotBlank() }.joinToString(" · ")) {
                        // Each tap launches its own load. Whichever load finishes last decides the
                        // final value of article.
                        scope.launch { article = loadArticle(k) }
                    }
                    Spacer(Modifier.height(Spacing.sm))
                }
            }
            // Мои специалисты.
            if (data.providers.isNotEmpty()) {
                item { BlockTitle("Мои специалисты") }
                item { ProvidersCard(data.providers) }
            }
            // Always the last item, whatever sections above were skipped.
            item {
                Spacer(Modifier.height(Spacing.md))
                Text("Медицинские данные можно удалить отозвав согласие в меню Профиль.",
                    style = Type.small, color = Palette.Muted)
            }
        }
    }
}
