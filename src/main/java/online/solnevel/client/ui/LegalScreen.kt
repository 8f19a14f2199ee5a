package online.solnevel.client.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.solnevel.client.net.ApiCrm
import online.solnevel.client.net.EsignStart
import online.solnevel.client.net.LegalSummary
import online.solnevel.client.net.MedicalConsentRow

private val CONSENT_STATE_RU = mapOf("granted" to "согласие дано", "withdrawn" to "согласие отозвано", "refused" to "отказ", "none" to "согласия нет")

/** Документы и согласия: пользовательское соглашение, медицинские согласия (отзыв, отказ), ПЭП. */
@Composable
fun LegalScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val data = remember { mutableStateOf<LegalSummary?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val refusalFor = remember { mutableStateOf<MedicalConsentRow?>(null) }
    val refusalText = remember { mutableStateOf("") }
    val esign = remember { mutableStateOf<EsignStart?>(null) }
    val code = remember { mutableStateOf("") }
    val esignBusy = remember { mutableStateOf(false) }
    val esignError = remember { mutableStateOf("") }
    LaunchedEffect(Unit) { with(LegalScreenReloadTask(data, error)) { invoke() } }

    Scaffold(topBar = { ScreenTopBar("Документы и согласия", onBack) }) { pad ->
        val s = data.value ?: run { SkeletonList(Modifier.padding(pad)); return@Scaffold }
        LazyColumn(Modifier.fillMaxSize().padding(pad), contentPadding = PaddingValues(Spacing.lg)) {
            item { ElevatedCard(Modifier.fillMaxWidth()) { with(LegalScreenTermsCardContent(s, context, scope, error, data)) { invoke() } } }
            error.value?.let { item { ErrorText(it) } }
            if (s.medical_consents.isNotEmpty()) item { BlockTitle("Медицинские согласия") }
            items(s.medical_consents) { row ->
                ElevatedCard(Modifier.fillMaxWidth().padding(bottom = Spacing.sm)) {
                    Column(Modifier.padding(14.dp)) {
                        Text(row.doctor_name, fontWeight = FontWeight.SemiBold)
                        MutedText(listOf(row.role_label, CONSENT_STATE_RU[row.state] ?: row.state).filter { it.isNotBlank() }.joinToString(" · "))
                        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                            if (row.state == "granted") TextButton(onClick = { legalScreenAct(scope, error, data) { withdrawMedicalConsent(row) } }) {
                                Text("Отозвать согласие")
                            }
                            TextButton(onClick = { refusalFor.value = row; refusalText.value = "" }) { Text("Отказ от вмешательства") }
                        }
                        if (refusalFor.value == row) {
                            OutlinedTextField(refusalText.value, { refusalText.value = it }, Modifier.fillMaxWidth(),
                                label = { Text("От чего вы отказываетесь") }, minLines = 2, shape = fieldShape)
                            LegalScreenRefusalButton(scope, row, refusalText, refusalFor, error, data)()
                        }
                    }
                }
            }
            if (s.signed_documents.isNotEmpty()) item { BlockTitle("Подписанные документы") }
            items(s.signed_documents) { d -> Text("${d.title} · ${formatDate(d.signed_at)}", Modifier.padding(vertical = 4.dp)) }
            item {
                OutlinedButton(onClick = {
                    scope.launch {
                        runCatching { ApiCrm.esignStart("pep") }
                            .onSuccess { esign.value = it; code.value = ""; esignError.value = "" }
                            .onFailure { error.value = it.message ?: "Не удалось запросить код" }
                    }
                }, Modifier.padding(top = Spacing.md), shape = pill) { Text("Подписать простой электронной подписью") }
            }
        }
    }

    esign.value?.let { st ->
        Dialog(onDismissRequest = { esign.value = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Surface(Modifier.fillMaxWidth(0.92f), shape = RoundedCornerShape(20.dp)) {
                Column(Modifier.padding(20.dp)) {
                    Text(st.title.ifBlank { "Подпись документа" }, fontWeight = FontWeight.Bold)
                    MutedText("Код отправлен: ${st.destination}")
                    OutlinedTextField(code.value, { code.value = it.filter(Char::isDigit).take(6) }, Modifier.fillMaxWidth(),
                        label = { Text("Код из сообщения") }, singleLine = true, shape = fieldShape)
                    if (esignError.value.isNotBlank()) ErrorText(esignError.value)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        TextButton(onClick = { esign.value = null }) { Text("Отмена") }
                        EsignDialogContent(scope, {
                            esign.value = null
                            scope.launch { legalScreenReload(data, error) }
                        }, esign, code, esignBusy, esignError)()
                    }
                }
            }
        }
    }
}

/** Runs one legal action, then reloads the summary; a failure shows its message. */
internal fun legalScreenAct(scope: CoroutineScope, error: MutableState<String?>, data: MutableState<LegalSummary?>, action: suspend () -> Unit) {
    scope.launch {
        error.value = null
        runCatching { action() }
            .onSuccess { legalScreenReload(data, error) }
            .onFailure { error.value = it.message ?: "Не удалось выполнить" }
    }
}

internal suspend fun legalScreenReload(data: MutableState<LegalSummary?>, error: MutableState<String?>) {
    runCatching { ApiCrm.legalSummary() }
        .onSuccess { data.value = it }
        .onFailure { error.value = it.message ?: "Не удалось загрузить документы" }
}

/** Документ сервиса открывается в браузере. */
internal fun legalScreenOpen(context: Context, path: String) = openExternal(context, path)
