package online.solnevel.client.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import online.solnevel.client.net.Conclusion
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Scaffold
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import online.solnevel.client.net.KbArticle
import online.solnevel.client.net.LabResult
import online.solnevel.client.net.User

// Conclusion card: a tappable header with the date and doctor, and an expandable body
// with the non-blank sections, an optional file button and the disclaimer.
@Composable
internal fun ConclusionCard(conclusion: Conclusion, initiallyExpanded: Boolean) {
    // initiallyExpanded is read only on first composition, because remember has no key. A later
    // change to it, or a different conclusion at this slot, keeps the current expanded state.
    var expanded by remember { mutableStateOf(initiallyExpanded) }
    val context = LocalContext.current
    // The scope belongs to this composition, so leaving the screen cancels a file open that is
    // still running.
    val scope = rememberCoroutineScope()
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Row(
                Modifier.fillMaxWidth().clickable { expanded = !expanded },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f gives the texts all width the icon leaves, which keeps the icon at the
                // row's end.
                Column(Modifier.weight(1f)) {
                    Text("${formatDate(conclusion.date)} · резюме консультации", fontWeight = FontWeight.Bold)
                    Text(conclusion.doctor_name, color = MaterialTheme.colorScheme.outline, fontSize = 12.sp)
                }
                Icon(if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, null)
            }
            if (expanded) {
                // List order sets display order. Blank sections are dropped so no title appears
                // without text under it.
                listOf(
                    "Жалобы" to conclusion.complaints,
                    "Рекомендации" to conclusion.prescriptions,
                    "План контроля" to conclusion.control_plan,
                    "Комментарий врача" to conclusion.comment,
                ).filter { it.second.isNotBlank() }.forEach { (title, text) ->
                    Spacer(Modifier.height(Spacing.sm))
                    Text(title.uppercase(), color = MaterialTheme.colorScheme.outline, fontSize = 10.sp, letterSpacing = 0.6.sp)
                    Text(text, style = MaterialTheme.typography.bodyMedium)
                }
                if (conclusion.file_path.isNotBlank()) {
                    Spacer(Modifier.height(Spacing.sm))
                    TextButton(onClick = {
                        scope.launch { openConclusionFile(conclusion, context) }
                    }) { ConclusionFileContent(conclusion) }
                }
                if (conclusion.disclaimer.isNotBlank()) {
                    Spacer(Modifier.height(Spacing.sm))
                    // original_note appears only when the disclaimer is non-blank. With a blank
                    // disclaimer the note is never shown, even if it has text.
                    MutedText(conclusion.disclaimer + " " + conclusion.original_note)
                }
            }
        }
    }
}

/** Медкарта клиента: задачи контроля, заключения, назначения, анализы, записи, материалы, специалисты. */
@Composable
internal fun HealthScreen(
    user: User,
    onOpenIntake: () -> Unit,
    onOpenCycle: () -> Unit,
    onOpenPhotos: () -> Unit,
    showBooking: Boolean,
    onOpenBooking: () -> Unit,
) {
    val loading = remember { mutableStateOf(true) }
    val refreshing = remember { mutableStateOf(false) }
    val data = remember { mutableStateOf(HealthData()) }
    val dynamicsFor = remember { mutableStateOf<LabResult?>(null) }
    val article = remember { mutableStateOf<KbArticle?>(null) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) { runCatching { reloadHealthData(user, data) }; loading.value = false }
    Scaffold(topBar = { MTopBar("Здоровье") }) { pad ->
        HealthScreenBodyLambda(loading, scope, user, refreshing, data, onOpenIntake, onOpenCycle, onOpenPhotos,
            showBooking, onOpenBooking, dynamicsFor, article)(pad)
    }
    dynamicsFor.value?.let { r -> DynamicsDialog(user.id, r) { dynamicsFor.value = null } }
    article.value?.let { a -> ArticleDialog(a) { article.value = null } }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun HealthScreenContent(
    scope: CoroutineScope, user: User, pad: PaddingValues, refreshing: MutableState<Boolean>, data: MutableState<HealthData>,
    onOpenIntake: () -> Unit, onOpenCycle: () -> Unit, onOpenPhotos: () -> Unit, showBooking: Boolean, onOpenBooking: () -> Unit,
    dynamicsFor: MutableState<LabResult?>, article: MutableState<KbArticle?>,
) {
    val d = data.value
    PullToRefreshBox(refreshing.value, { scope.launch { refreshHealthData(refreshing, user, data) } }, Modifier.fillMaxSize().padding(pad)) {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(Spacing.lg)) {
            item { HealthActions(onOpenIntake, onOpenCycle, onOpenPhotos, showBooking, onOpenBooking) }
            val open = d.tasks.filter { it.status != "done" }
            if (open.isNotEmpty()) {
                item { BlockTitle("Новые задачи от спеца") }
                items(open.size) { OpenTaskItem(open)(this, it) }
            }
            if (d.conclusions.isNotEmpty()) {
                item { BlockTitle("Заключения по анализам") }
                items(d.conclusions.size) { ConclusionItem(data)(this, it) }
            }
            val active = d.drugs.filter { it.status == "active" }
            item { BlockTitle("Мои назначения") }
            if (active.isEmpty()) item { MutedText("Нет активных назначений") }
            items(active.size) { DrugItem(active)(this, it) }
            item { BlockTitle("Лабораторная панель") }
            val last = d.panels.firstOrNull()
            if (last == null) item { with(HealthScreenLambda11) { invoke() } }
            else {
                item { PanelItem(last, dynamicsFor)(this) }
                if (d.panels.size > 1) item { HistoryItem(data, dynamicsFor)(this) }
                item { with(HealthScreenLambda12) { invoke() } }
            }
            if (d.records.records.isNotEmpty()) {
                item { with(HealthScreenLambda13) { invoke() } }
                item { RecordsItem(data)(this) }
            }
            if (d.kb.isNotEmpty()) {
                item { with(HealthScreenLambda14) { invoke() } }
                items(d.kb.size) { i ->
                    val k = d.kb[i]
                    HubRow("📘", k.title, listOf(k.note, k.specialist_name).filter { it.isNotBlank() }.joinToString(" · "),
                        { scope.launch { ArticleLoader(k, article).load() } })
                }
            }
            if (d.providers.isNotEmpty()) {
                item { with(HealthScreenLambda15) { invoke() } }
                item { ProvidersCard(d.providers) }
            }
            item { with(HealthScreenLambda16) { invoke() } }
        }
    }
}

internal val REC_TYPE_RU = mapOf("primary" to "Первичный приём", "followup" to "Повторный приём", "online" to "Онлайн-консультация")

/** Текст статьи: строки с «#» — заголовки, с «- » — пункты списка. */
@Composable
internal fun HealthMarkdown(text: String) {
    Column {
        text.lines().forEach { line ->
            when {
                line.startsWith("#") -> Text(line.trimStart('#').trim(), fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
                line.startsWith("- ") || line.startsWith("* ") -> Text("• " + line.drop(2), style = MaterialTheme.typography.bodyMedium)
                line.isNotBlank() -> Text(line, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
