/*
 * Builds the client's health screen in Jetpack Compose. HealthScreen keeps the screen state and
 * loads every section once through reloadHealthData. It then shows a pull-to-refresh list of
 * control tasks, conclusions, prescriptions, lab panels, visit records, materials and providers.
 * All section data sits in one MutableState<HealthData> that reloadHealthData replaces whole, so
 * sections never come from different loads. Tapping a lab marker or a material writes into
 * dynamicsFor or article state, and HealthScreen shows DynamicsDialog or ArticleDialog while that
 * state is non-null; dismissing resets it to null.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import online.solnevel.client.net.ApiCrm
import online.solnevel.client.net.Conclusion
import online.solnevel.client.net.ControlTask
import online.solnevel.client.net.DynPoint
import online.solnevel.client.net.KbArticle
import online.solnevel.client.net.LabPanel
import online.solnevel.client.net.LabResult
import online.solnevel.client.net.MedRecords
import online.solnevel.client.net.Prescription
import online.solnevel.client.net.ServiceProvider
import online.solnevel.client.net.User

// Conclusion card: a tappable header with the date and doctor, and an expandable body
// with the non-blank sections, an optional file button and the disclaimer.
@Composable
internal fun ConclusionCard(conclusion: Conclusion, initiallyExpanded: Boolean) {
    // The expand flag is seeded from initiallyExpanded only on first composition, because remember
    // has no key; later changes to the parameter are ignored. The flag resets when the card leaves
    // composition.
    var expanded by remember { mutableStateOf(initiallyExpanded) }
    val context = LocalContext.current
    // The scope is tied to this card's composition, so a file open still running when the card is
    // disposed is cancelled with it.
    val scope = rememberCoroutineScope()
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            // The whole header row is the toggle target, not just the chevron icon, so a tap
            // anywhere on the date or doctor line expands or collapses the body.
            Row(
                Modifier.fillMaxWidth().clickable { expanded = !expanded },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("${formatDate(conclusion.date)} · резюме консультации", fontWeight = FontWeight.Bold)
                    Text(conclusion.doctor_name, color = MaterialTheme.colorScheme.outline, fontSize = 12.sp)
                }
                Icon(if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, null)
            }
            if (expanded) {
                // Sections keep this fixed order and are dropped when blank. For example, a
                // conclusion with only complaints and comment shows those two headings and skips
                // the recommendations and control plan.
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
                // The file button appears only when a path is set; a blank file_path means there
                // is nothing to open.
                if (conclusion.file_path.isNotBlank()) {
                    Spacer(Modifier.height(Spacing.sm))
                    TextButton(onClick = {
                        scope.launch { openConclusionFile(conclusion, context) }
                    }) { ConclusionFileContent(conclusion) }
                }
                if (conclusion.disclaimer.isNotBlank()) {
                    Spacer(Modifier.height(Spacing.sm))
                    // The visibility check looks only at disclaimer; original_note is appended
                    // after a single space whatever its content.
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
    // Every state holder is hoisted here so the body, the list items and the two dialogs below all
    // read and write the same instances.
    val loading = remember { mutableStateOf(true) }
    val refreshing = remember { mutableStateOf(false) }
    // Starts as an empty HealthData, so the first frame renders with empty sections until the load
    // completes.
    val data = remember { mutableStateOf(HealthData()) }
    val dynamicsFor = remember { mutableStateOf<LabResult?>(null) }
    val article = remember { mutableStateOf<KbArticle?>(null) }
    val scope = rememberCoroutineScope()
    // Runs once when the screen enters composition. runCatching makes sure loading is cleared even
    // when a section fails; in that case data keeps its previous value, because reloadHealthData
    // assigns state only after every load succeeds.
    LaunchedEffect(Unit) { runCatching { reloadHealthData(user, data) }; loading.value = false }
    // HealthScreenBody receives the shared state and returns a function that is called with the
    // scaffold's inner padding.
    Scaffold(topBar = { MTopBar("Здоровье") }) { pad ->
        HealthScreenBody(loading, scope, user, refreshing, data, onOpenIntake, onOpenCycle, onOpenPhotos,
            showBooking, onOpenBooking, dynamicsFor, article)(pad)
    }
    // The dialogs are drawn outside the Scaffold and are driven only by these nullable states. A
    // non-null LabResult opens the dynamics dialog for the current user's id, and dismiss clears
    // the state, which removes the dialog.
    dynamicsFor.value?.let { r -> DynamicsDialog(user.id, r) { dynamicsFor.value = null } }
    article.value?.let { a -> ArticleDialog(a) { article.value = null } }
}

/**
 * Lays out the scrolling list from a single snapshot d of data.value, so every section in one pass
 * comes from the same HealthData. Pull-to-refresh launches refreshHealthData on the screen scope,
 * passing the refreshing flag it drives.
 */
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
            // The action row is always the first item, even while every section is empty.
            item { HealthActions(onOpenIntake, onOpenCycle, onOpenPhotos, showBooking, onOpenBooking) }
            // Any status other than "done" counts as open, including "overdue". The section and
            // its title are omitted when nothing is open.
            val open = d.tasks.filter { it.status != "done" }
            if (open.isNotEmpty()) {
                item { BlockTitle("Новые задачи от спеца") }
                items(open.size) { OpenTaskItem(open)(this, it) }
            }
            if (d.conclusions.isNotEmpty()) {
                item { BlockTitle("Заключения по анализам") }
                // Items get the whole data state plus their index, not a pre-filtered list, so
                // each one reads its conclusion from data.
                items(d.conclusions.size) { ConclusionItem(data)(this, it) }
            }
            // Only status "active" prescriptions are listed. Unlike the tasks section, the title
            // is always shown, with a muted placeholder when the list is empty.
            val active = d.drugs.filter { it.status == "active" }
            item { BlockTitle("Мои назначения") }
            if (active.isEmpty()) item { MutedText("Нет активных назначений") }
            items(active.size) { DrugItem(active)(this, it) }
            item { BlockTitle("Лабораторная панель") }
            // The first panel in the list is the one shown in full. The history item appears only
            // when at least one more panel follows it.
            val last = d.panels.firstOrNull()
            // With no panels the placeholder replaces the card, and the lab disclaimer is not
            // shown.
            if (last == null) item { NoLabPanelsNote() }
            else {
                item { PanelItem(last, dynamicsFor)(this) }
                if (d.panels.size > 1) item { HistoryItem(data, dynamicsFor)(this) }
                item { LabDisclaimerNote() }
            }
            if (d.records.records.isNotEmpty()) {
                item { RecordsTitle() }
                item { RecordsItem(data)(this) }
            }
            if (d.kb.isNotEmpty()) {
                item { MaterialsTitle() }
                items(d.kb.size) { i ->
                    val k = d.kb[i]
                    // The subtitle joins only the non-blank parts of note and specialist name.
                    // With a note "after visit" and a blank name it is just "after visit", with no
                    // separator.
                    HubRow("📘", k.title, listOf(k.note, k.specialist_name).filter { it.isNotBlank() }.joinToString(" · "),
                        { scope.launch { ArticleLoader(k, article).load() } })
                }
            }
            if (d.providers.isNotEmpty()) {
                item { ProvidersTitle() }
                item { ProvidersCard(d.providers) }
            }
            // Trailing spacer item so the last card is not flush with the bottom edge.
            item { BottomSpace() }
        }
    }
}

/**
 * Maps a record_type to its Russian label. Unknown types are not handled here; RecordsCard falls
 * back to a generic label.
 */
internal val REC_TYPE_RU = mapOf("primary" to "Первичный приём", "followup" to "Повторный приём", "online" to "Онлайн-консультация")

/** Текст статьи: строки с «#» — заголовки, с «- » — пункты списка. */
@Composable
internal fun HealthMarkdown(text: String) {
    // Each input line becomes at most one Text, checked in order: a heading test, then a bullet
    // test, then any non-blank line. Blank lines produce nothing, so paragraph gaps collapse.
    Column {
        text.lines().forEach { line ->
            when {
                // trimStart removes every leading '#', so "## Diet" and "#Diet" both render as the
                // bold heading "Diet".
                line.startsWith("#") -> Text(line.trimStart('#').trim(), fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
                // Bullets need the marker followed by a space at the very start. "- milk" becomes
                // "• milk", while "-milk" or "  - milk" with indentation fall through to plain
                // text.
                line.startsWith("- ") || line.startsWith("* ") -> Text("• " + line.drop(2), style = MaterialTheme.typography.bodyMedium)
                line.isNotBlank() -> Text(line, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

private fun conclusionCardValue(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setConclusionCardValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Card of a single prescription: drug, dosage and regimen, period, doctor, comment and basis.
@Composable
internal fun DrugCard(prescription: Prescription) {
    // Bottom padding is inside the card modifier, so stacked drug cards are spaced without
    // separate spacers.
    ElevatedCard(modifier = Modifier.fillMaxWidth().padding(bottom = Spacing.sm)) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text(prescription.drug_name, fontWeight = FontWeight.Bold)
            // Dosage and regimen are joined only when non-blank; if both are blank the line is
            // skipped entirely.
            val line = listOf(prescription.dosage, prescription.regimen).filter { it.isNotBlank() }.joinToString(" · ")
            if (line.isNotBlank()) Text(line, fontSize = 13.sp)
            // Builds "с X по Y" from whichever dates exist. With only an end date the result
            // begins with a space (" по Y"), which still passes the non-blank filter on the next
            // line.
            val period = buildString {
                if (prescription.start_date.isNotBlank()) append("с ${formatDate(prescription.start_date)}")
                if (prescription.end_date.isNotBlank()) append(" по ${formatDate(prescription.end_date)}")
            }
            // The period and doctor line is always emitted; it is an empty Text when both parts
            // are blank.
            Text(listOf(period, prescription.doctor_name).filter { it.isNotBlank() }.joinToString(" · "), fontSize = 12.sp, color = MaterialTheme.colorScheme.outline)
            if (prescription.comment.isNotBlank()) Text(prescription.comment, fontSize = 12.sp)
            if (prescription.basis.isNotBlank()) {
                // A basis code missing from BASIS_RU yields an empty label, leaving just the date
                // and place after the prefix. For example, " 01.02, clinic" when both are set.
                val basisRu = BASIS_RU[prescription.basis] ?: ""
                val tail = (if (prescription.basis_date.isNotBlank()) " ${formatDate(prescription.basis_date)}" else "") +
                    (if (prescription.basis_place.isNotBlank()) ", ${prescription.basis_place}" else "")
                Text("Основание: $basisRu$tail", fontSize = 12.sp, color = MaterialTheme.colorScheme.outline)
            }
            // The note depends only on the timestamp being non-null, not on its value.
            if (prescription.strong_confirmed_at != null) {
                Text("Рецепт выписан на очном приёме в установленном порядке.", fontSize = 12.sp, color = gold)
            }
        }
    }
}

// Draws one lab panel as an elevated card with its date, laboratory name
// and a tappable row for each result.
@Composable
internal fun PanelCard(panel: LabPanel, onMarker: (LabResult) -> Unit) {
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            // The lab name sits beside the date only when non-blank, with an 8 dp gap.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(formatDate(panel.date), fontWeight = FontWeight.Bold)
                if (panel.lab_name.isNotBlank()) {
                    Spacer(Modifier.width(8.dp))
                    Text(panel.lab_name, color = MaterialTheme.colorScheme.outline, fontSize = 12.sp)
                }
            }
            Spacer(Modifier.height(Spacing.sm))
            // Every result is its own clickable row that reports that exact LabResult through
            // onMarker. The caller decides what a tap opens.
            for (r in panel.results) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { onMarker(r) }
                        .padding(vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(r.marker_name, fontSize = 14.sp)
                        // A prepared ref_display string wins. Only when it is blank is the range
                        // built from ref_low, ref_high and the unit.
                        val ref = r.ref_display.ifBlank { "${fmtRef(r.ref_low, r.ref_high)} ${r.unit}" }
                        Text(
                            "референс: $ref${if (r.ref_label.isNotBlank()) " · ${r.ref_label}" else ""}",
                            color = MaterialTheme.colorScheme.outline, fontSize = 11.sp,
                        )
                    }
                    Text(
                        "${r.value?.let(::fmtNum) ?: r.text_value.ifBlank { "—" }} ${r.unit}",
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

// Alert showing an article's title, with summary, body and author in a height-capped list.
@Composable
fun ArticleDialog(a: KbArticle, onDismiss: () -> Unit) {
    // Both the confirm button and an outside tap call onDismiss, so closing is entirely up to the
    // caller's state.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { CloseLabel() } },
        title = { Text(a.title) },
        text = {
            LazyColumn(Modifier.heightIn(max = 460.dp)) {
                if (a.summary.isNotBlank()) item { Text(a.summary, style = MaterialTheme.typography.bodyMedium) }
                // The body is always rendered through HealthMarkdown, even when blank, which then
                // draws nothing after the spacer.
                item { Spacer(Modifier.height(10.dp)); HealthMarkdown(a.body) }
                // The role is appended in parentheses only when set, giving "— Name (role)" or
                // just "— Name".
                if (a.author_name.isNotBlank()) item {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "— " + a.author_name + if (a.author_role.isNotBlank()) " (${a.author_role})" else "",
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        },
    )
}

/**
 * Карточка специалистов.
 *
 * Показывает ФИО, роль, юр-лицо, ИНН, № лицензии и лицензируемые
 * направления. Для врача без медлицензии явно помечает, что медицинских
 * услуг не оказывает.
 */
@Composable
fun ProvidersCard(rows: List<ServiceProvider>) {
    ElevatedCard(
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            rows.forEach { p ->
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 6.dp)) {
                    // Avatar size is 36 and falls back to initials from full_name, going by the
                    // parameters passed.
                    InitialsAvatar(p.full_name, size = 36, avatarPath = p.avatar_path)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(p.full_name, fontWeight = FontWeight.SemiBold)
                        // Пустой role_label заменяется по типу специалиста
                        Text(
                            p.role_label.ifBlank { if (p.specialist_type == "doctor") "Врач" else "Тренер" },
                            fontSize = 12.sp, color = MaterialTheme.colorScheme.outline
                        )
                        // can_practice is checked first. A non-practicing specialist gets an extra
                        // note only when the type is "doctor"; other types show nothing below the
                        // role.
                        if (p.can_practice) {
                            // Практикующий специалист: показываем юр-лицо и реквизиты/лицензию клиенту
                            val parts = listOf(p.entity, if (p.inn.isNotBlank()) "ИНН ${p.inn}" else "")
                                .filter { it.isNotBlank() }.joinToString(" · ")
                            // The license line is always shown for practicing providers, and the
                            // scope is added after " · " only when non-blank.
                            Text(
                                "$parts\n" +
                                    "лицензия ${p.license_number}" + if (p.license_scope.isNotBlank()) " · ${p.license_scope}" else "",
                                fontSize = 12.sp
                            )
                        } else if (p.specialist_type == "doctor") {
                            // Без медлицензии — медуслуг не оказывает
                            Text(
                                "Не оказывает медицинских услуг: только рекомендации по здоровому образу жизни",
                                fontSize = 12.sp, color = Gold
                            )
                        }
                    }
                }
            }
            // The consent hint follows the whole list, once per card, not once per provider.
            Spacer(Modifier.height(Spacing.sm))
            // Подсказка — и пояснение срока согласия
            Surface(shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
                Text("Во вкладке «Обмен данными» клиент может запросить актуальные медицинские лицензии этих специалистов. Согласие на раскрытие ПДн даётся с указанием срока (30/90/180/365 дней) и автоматически аннулируется по его истечении (ст. 9 ч. 4 152-ФЗ).",
                    modifier = Modifier.padding(10.dp), fontSize = 12.sp)
            }
        }
    }
}

/** Мед.записи — таблица-журнал приёмов (разворачиваемые строки). */
@Composable
internal fun RecordsCard(data: MedRecords) {
    // Holds the id of the single expanded record, or null. Only one record can be open at a time.
    var open by remember { mutableStateOf<Int?>(null) }
    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp)) {
            data.records.forEach { r ->
                Row(modifier = Modifier.fillMaxWidth().clickable { open = if (open == r.id) null else r.id }
                    .padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(formatDate(r.date) + " · " + (REC_TYPE_RU[r.record_type] ?: "Приём"), fontWeight = FontWeight.SemiBold)
                        // listOfNotNull drops null name or entity, and the filter then drops
                        // blanks, so the separator appears only when both are present.
                        Text(listOfNotNull(r.doctor_name, r.doctor_entity).filter { it.isNotBlank() }.joinToString(" · "),
                            color = MaterialTheme.colorScheme.outline, fontSize = 12.sp)
                    }
                    Icon(if (open == r.id) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, contentDescription = null)
                }
                if (open == r.id) {
                    // Sections are listed in fixed clinical order and blank ones are skipped, same
                    // as in ConclusionCard.
                    listOf("Жалобы" to r.complaints, "Объективно" to r.objective, "Диагноз" to r.diagnosis,
                        "Назначения" to r.prescriptions, "План контроля" to r.control_plan, "Комментарий" to r.comment)
                        .filter { it.second.isNotBlank() }.forEach { (k, v) ->
                            Text(k.uppercase(), modifier = Modifier.padding(top = 6.dp), color = MaterialTheme.colorScheme.outline,
                                fontSize = 10.sp, letterSpacing = 0.6.sp)
                            Text(v, style = MaterialTheme.typography.bodyMedium)
                        }
                    Spacer(Modifier.height(Spacing.sm))
                }
            }
            // The card-wide note from MedRecords shows under all rows only when non-blank.
            if (data.note.isNotBlank()) { Spacer(Modifier.height(Spacing.sm)); MutedText(data.note) }
        }
    }
}

// Loads all sections in parallel, then publishes them together.
internal suspend fun reloadHealthData(user: User, state: MutableState<HealthData>) = coroutineScope {
    val tasks = async { healthScreenControlTasks() }
    val conclusions = async { HealthScreenConclusionsLoader().load() }
    val drugs = async { HealthScreenPrescriptionsLoader(user).load() }
    val panels = async { HealthScreenLabPanelsLoader(user).load() }
    val kb = async { HealthScreenKbLinksLoader().load() }
    val providers = async { HealthScreenProvidersLoader().load() }
    val records = async { HealthScreenMedRecordsLoader().load() }
    // Assigned once after every await, so readers see all seven sections switch together. The
    // argument order must match the HealthData constructor.
    state.value =
        HealthData(tasks.await(), conclusions.await(), drugs.await(), panels.await(), kb.await(), providers.await(), records.await())
}

/**
 * Draws one control task: status "overdue" turns the dot and the subtitle danger-coloured and adds
 * an overdue mark; any other status uses gold and the outline colour.
 */
@Composable
internal fun ControlTaskRow(task: ControlTask) {
    val isOverdue = task.status == "overdue"
    val tone = if (isOverdue) danger else gold
    ElevatedCard(Modifier.fillMaxWidth().padding(bottom = Spacing.sm)) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Dot(tone, size = 12)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // A blank title falls back to a generic "control" label so the row is never empty.
                Text(task.title.ifBlank { "Контроль" }, fontWeight = FontWeight.SemiBold)
                Text(
                    "до ${formatDate(task.due_date)}" + (if (isOverdue) " · просрочено" else "") + " · ${task.specialist_name}",
                    color = if (isOverdue) tone else MaterialTheme.colorScheme.outline,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/*
 * Dynamics dialog: loads the marker's history, then draws a chart and a
 * list of readings. A failed load is shown as an empty history.
 */
@Composable
fun DynamicsDialog(uid: Int, r: LabResult, onDismiss: () -> Unit) {
    // null means the request has not finished yet. It is distinct from an empty list, which means
    // no history or a failed request.
    val points = remember { mutableStateOf<List<DynPoint>?>(null) }
    // Keyed on marker_id so that opening the dialog for another marker refetches. runCatching
    // turns any request error into an empty list.
    LaunchedEffect(r.marker_id) {
        points.value = runCatching { ApiCrm.dynamics(uid, r.marker_id) }.getOrElse { emptyList() }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Закрыть") }
        },
        title = { Text(r.marker_name) },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                val pts = points.value
                when {
                    pts == null -> CircularProgressIndicator()
                    // The empty case shows the same one-point message whether the history was
                    // really empty or the load failed.
                    pts.isEmpty() -> MutedText("Пока одна точка — динамика появится со следующей сдачей.")
                    else -> {
                        // Points without a value are skipped for the chart, so the chart may have
                        // fewer points than the readings list below it.
                        val series = pts.mapNotNull { it.value }
                        LineChart(series)
                        Spacer(Modifier.height(Spacing.sm))
                        MutedText("Референс у разных лабораторий отличается — смотрите его на бланке каждой сдачи.")
                        Spacer(Modifier.height(Spacing.sm))
                        // The readings list reverses the order returned by ApiCrm.dynamics.
                        pts.reversed().forEach { p ->
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(formatDate(p.date), modifier = Modifier.weight(1f), fontSize = 13.sp)
                                Text("${fmtNum(p.value)} ${p.unit}", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }
                }
            }
        }
    )
}

/**
 * Placeholder used by HealthScreenContent when the first panel is missing.
 */
@Composable
internal fun LazyItemScope.NoLabPanelsNote() {
    MutedText("Анализы пока не внесены. Их добавит врач после того, как вы сдадите и пришлёте бланк.")
}

/**
 * Follows the latest panel and history items; it adds the shared LAB_DISCLAIMER and the tap hint.
 */
@Composable
internal fun LazyItemScope.LabDisclaimerNote() {
    Spacer(Modifier.height(Spacing.sm))
    MutedText(LAB_DISCLAIMER)
    MutedText("Нажмите на показатель, чтобы увидеть динамику. Вопросы о результатах задавайте врачу в чате.")
}

/**
 * Section titles are wrapped as LazyItemScope extensions so the list builder can place each one as
 * a single item.
 */
@Composable
internal fun LazyItemScope.RecordsTitle() {
    BlockTitle("Записи приёмов")
}

@Composable
internal fun LazyItemScope.MaterialsTitle() {
    BlockTitle("Материалы от специалистов")
}

@Composable
internal fun LazyItemScope.ProvidersTitle() {
    BlockTitle("Кто оказывает вам услуги")
}

/**
 * Extra bottom space at the end of the list, sized by Spacing.xxl.
 */
@Composable
internal fun LazyItemScope.BottomSpace() {
    Spacer(Modifier.height(Spacing.xxl))
}

/**
 * Declared on RowScope so it can serve as a TextButton's content, as in ArticleDialog's confirm
 * button.
 */
@Composable
internal fun RowScope.CloseLabel() {
    Text("Закрыть")
}

// The restart lambdas that re-invoke HealthScreen, ControlTaskRow, ConclusionCard, DrugCard,
// PanelCard, DynamicsDialog, ProvidersCard and RecordsCard on recomposition are generated
// by the Compose compiler from their @Composable declarations.
