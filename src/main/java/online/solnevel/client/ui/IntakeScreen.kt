/*
 * Loads the pre-appointment questionnaire from ApiCrm once and flattens its saved answers into one
 * state map keyed "section.field". Each schema section is drawn as a collapsible card that edits
 * that map directly. The two buttons turn the map back into nested JSON and save it either as a
 * draft or as submitted. A successful reply repopulates the map from the server. A 403 reply opens
 * a consent dialog that grants the "medical" consent and then repeats the same kind of save.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import online.solnevel.client.net.ApiCrm
import online.solnevel.client.net.ApiException
import online.solnevel.client.net.IntakeData
import online.solnevel.client.net.IntakeSection

/** Анкета перед приёмом: разделы с ответами, черновик и отправка врачу. */

@Composable
fun IntakeScreen(onBack: () -> Unit) {
    // Null until the first load succeeds. Both buttons stay disabled and the spinner shows while
    // it is null and no error is set.
    var data by remember { mutableStateOf<IntakeData?>(null) }
    var error by remember { mutableStateOf("") }
    // Values are raw text keyed "sectionCode.fieldCode". This map is shared with
    // IntakeSectionCard, which writes user edits straight into it.
    val answers = remember { mutableStateMapOf<String, String>() }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    // Null hides the dialog. Otherwise it holds the submitted flag of the save that got a 403, so
    // the retry sends the same kind of save.
    var askConsent by remember { mutableStateOf<Boolean?>(null) }
    val scope = rememberCoroutineScope()
    val tick = rememberTick()

    // Replaces the loaded data and rebuilds the map from scratch, so local keys missing from the
    // server reply are dropped. Section values that are not JSON objects are skipped. Inside the
    // loop, the lambda parameter named scope hides the coroutine scope.
    fun fill(d: IntakeData) {
        data = d
        answers.clear()
        // Primitives use contentOrNull, so a section {"sleep":{"hours":7}} gives "sleep.hours" =
        // "7" without quotes. A JSON null falls back to its text "null", and arrays or objects
        // become their JSON text.
        d.answers.forEach { (sec, scope) ->
            (scope as? JsonObject)?.forEach { (k, v) ->
                answers["$sec.$k"] = (v as? JsonPrimitive)?.contentOrNull ?: v.toString()
            }
        }
    }

    // Runs once on first composition. A failure sets error, which also hides the spinner.
    LaunchedEffect(Unit) {
        runCatching { ApiCrm.intake() }.onSuccess { fill(it) }
            .onFailure { error = it.message ?: "Ошибка" }
    }

    // Walks the schema rather than the map, so map keys that match no schema field are never sent.
    // Every value goes out as a JSON string, including number fields.
    fun payloadAnswers(schema: List<IntakeSection>): JsonObject = buildJsonObject {
        schema.forEach { sec ->
            val rows = sec.fields.mapNotNull { f ->
                val v = answers["${sec.code}.${f.code}"]?.trim()
                // Values are trimmed, and ones that end up empty are left out. For example, " 7 "
                // is sent as "7", while "   " is omitted.
                if (v.isNullOrEmpty()) null else f.code to v
            }
            // A section with no answered fields is left out of the payload entirely.
            if (rows.isNotEmpty()) {
                put(sec.code, buildJsonObject { rows.forEach { (k, v) -> put(k, JsonPrimitive(v)) } })
            }
        }
    }

    // Does nothing until data has loaded. The buttons are also disabled in that state.
    fun save(submitted: Boolean) {
        val d = data ?: return
        busy = true
        message = ""
        scope.launch {
            // On success, the server's copy replaces local answers. On a 403 ApiException, no
            // message is shown; the consent dialog opens instead. Every other failure shows its
            // message or a fallback text.
            runCatching { ApiCrm.saveIntake(payloadAnswers(d.schema), submitted) }
                .onSuccess { fill(it); tick(); message = if (submitted) "Анкета отправлена врачу" else "Черновик сохранён" }
                .onFailure { e ->
                    if (e is ApiException && e.code == 403) askConsent = submitted
                    else message = e.message ?: "Не удалось сохранить"
                }
            // Runs after either outcome, which re-enables both buttons.
            busy = false
        }
    }

    Scaffold(topBar = { ScreenTopBar("Анкета перед приёмом", onBack) }) { pad ->
        Column(
            modifier = Modifier
                .padding(pad).fillMaxSize()
                .verticalScroll(rememberScrollState()).padding(16.dp).widthIn(max = 560.dp),
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            Text("Расскажите о себе — тренер и врач увидят это только по вашему согласию. Можно заполнить частично и вернуться позже.",
                fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (error.isNotEmpty()) ErrorText(error)
            val schema = data
            // The spinner shows only while nothing has loaded and no load error has occurred.
            if (schema == null && error.isEmpty()) CircularProgressIndicator(modifier = Modifier.size(30.dp))
            // Only the first section opens expanded.
            schema?.schema?.forEachIndexed { i, sec ->
                IntakeSectionCard(sec, answers, startExpanded = i == 0)
            }
            if (message.isNotEmpty()) {
                Text(message, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurface)
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
            ) {
                OutlinedButton(
                    onClick = { save(false) },
                    enabled = !busy && data != null,
                    modifier = Modifier.weight(1f),
                    shape = Pill,
                ) { Text("Сохранить черновик", fontSize = 13.sp) }
                Button(
                    onClick = { save(true) },
                    enabled = !busy && data != null,
                    modifier = Modifier.weight(1f),
                    shape = Pill,
                ) { Text("Отправить врачу", fontSize = 13.sp) }
            }
            Spacer(Modifier.height(16.dp))
        }
    }

    // Dismissing or cancelling clears askConsent without saving.
    askConsent?.let { submitted ->
        AlertDialog(
            onDismissRequest = { askConsent = null },
            title = { Text("Разрешите доступ к анкете") },
            text = {
                Text("Медицинские разделы не видны тренеру. Чтобы оставить их своему врачу, включите это в приватности.")
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // The result of the grant is ignored, and the save is retried anyway. If
                        // the grant failed and the save returns 403 again, the dialog reopens.
                        runCatching { ApiCrm.grantConsents(listOf("medical")) }
                        askConsent = null
                        save(submitted)
                    }
                }) { Text("Разрешить и сохранить") }
            },
            dismissButton = { TextButton(onClick = { askConsent = null }) { Text("Отмена") } },
        )
    }
}

/**
 * Shows one section as a card. Tapping the header toggles its fields, and the header shows how
 * many fields are filled and whether only the doctor sees the section.
 */
@Composable
private fun IntakeSectionCard(sec: IntakeSection, answers: SnapshotStateMap<String, String>, startExpanded: Boolean) {
    // Remembered without a key, so startExpanded only matters on the card's first composition.
    var expanded by remember { mutableStateOf(startExpanded) }
    // Blank values do not count as filled. For example, three fields holding "x", "  " and nothing
    // give "1 из 3", which matches what payloadAnswers would send.
    val done = sec.fields.count { !answers["${sec.code}.${it.code}"].isNullOrBlank() }
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Row(
                Modifier.fillMaxWidth().clickable { expanded = !expanded },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(sec.title, fontWeight = FontWeight.Bold)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (sec.medical) {
                            Icon(Icons.Filled.Lock, null, Modifier.size(12.dp), tint = MaterialTheme.colorScheme.outline)
                            Spacer(Modifier.width(4.dp))
                        }
                        MutedText(
                            "${if (sec.medical) "видит только врач · " else ""}$done из ${sec.fields.size}",
                        )
                    }
                }
                Icon(if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, null)
            }
            if (expanded) {
                sec.fields.forEach { f ->
                    val key = "${sec.code}.${f.code}"
                    Spacer(Modifier.height(Spacing.sm))
                    // The hint is added only for fields marked share_trainer inside medical
                    // sections.
                    val tip = if (sec.medical && f.share_trainer) " (увидит тренер, если вы разрешили)" else ""
                    // Any type other than choice, number or textarea falls back to a single-line
                    // text field.
                    when (f.type) {
                        "choice" -> {
                            Text(f.label + tip, fontSize = 13.sp)
                            // Tapping the chip that is already selected stores "", and
                            // payloadAnswers then drops that field.
                            FlowRowChips(f.options, answers[key] ?: "") { v ->
                                answers[key] = if (answers[key] == v) "" else v
                            }
                        }
                        "number" -> NumberField(f.label + tip, answers[key] ?: "", { answers[key] = it }, Modifier.fillMaxWidth())
                        "textarea" -> OutlinedTextField(
                            answers[key] ?: "", { answers[key] = it }, Modifier.fillMaxWidth(),
                            label = { Text(f.label + tip) }, shape = FieldShape, minLines = 2,
                        )
                        else -> OutlinedTextField(
                            answers[key] ?: "", { answers[key] = it }, Modifier.fillMaxWidth(),
                            label = { Text(f.label + tip) }, singleLine = true, shape = FieldShape,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Lays out one chip per option, wrapping onto new lines. A chip is highlighted when its text
 * equals selected exactly, so duplicate options would highlight together.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRowChips(options: List<String>, selected: String, onPick: (String) -> Unit) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        options.forEach { opt ->
            FilterChip(
                selected = selected == opt,
                onClick = { onPick(opt) },
                label = { Text(opt, fontSize = 12.sp) },
                shape = Pill,
            )
        }
    }
}
