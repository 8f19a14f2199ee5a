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

import online.solnevel.client.net.ApiCrm
import online.solnevel.client.net.CycleData

private val PHASE_COLORS = mapOf(
    "menstrual" to Color(0xFFD94F4F),
    "follicular" to Color(0xFF22C29B),
    "ovulation" to Color(0xFFF4B740),
    "luteal" to Color(0xFF8B7FD4),
)

/** Menstrual cycle calendar: visual phase ruler + log + add-period dialog. */
@Composable
fun CycleScreen(onBack: () -> Unit) {
    var data by remember { mutableStateOf<CycleData?>(null) }
    var adding by remember { mutableStateOf(false) }
    // Stored as an ISO yyyy-MM-dd string from LocalDate.toString(). It survives closing the
    // dialog, so reopening it shows the last chosen date.
    var newDate by remember { mutableStateOf(LocalDate.now().toString()) }
    var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val tick = rememberTick()

    // Any failure of the cycle request becomes a default CycleData() instead of leaving data null,
    // so the skeleton never stays up for good.
    suspend fun reload() { data = runCatching { ApiCrm.cycle() }.getOrElse { CycleData() } }
    // The Unit key makes this load run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    Scaffold(
        topBar = { ScreenTopBar("Менструальный календарь", onBack) },
    ) { inner ->
        val d = data
        // d is a local copy because a delegated var cannot be smart-cast. Null means the first
        // load has not finished yet.
        if (d == null) SkeletonList(Modifier.padding(inner)) else {
        val status = d.status
        LazyColumn(Modifier.fillMaxSize().padding(inner), contentPadding = PaddingValues(Spacing.lg)) {

            item {
                Card(shape = RoundedCornerShape(Radius.md), colors = CardDefaults.cardColors(containerColor = surface),
                    modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(Spacing.md)) {
                        if (status != null) {
                            Text("Текущая фаза: ${status.phase}", style = MaterialTheme.typography.titleMedium, color = mint)
                            Text(status.description, style = MaterialTheme.typography.bodySmall,
                                color = onDarkMuted, modifier = Modifier.padding(top = 4.dp))
                            if (status.nextPeriodInfo != null) Text(status.nextPeriodInfo,
                                style = MaterialTheme.typography.labelSmall, color = onDarkMuted,
                                modifier = Modifier.padding(top = 4.dp))
                        } else Text("Хотите включить трекинг цикла? Добавьте дату первого дня месячных ниже.",
                            style = MaterialTheme.typography.bodySmall, color = onDarkMuted)
                        Spacer(Modifier.height(Spacing.md))
                        // Clears any earlier failure before opening, so an old message does not
                        // show in a fresh dialog.
                        Button(onClick = { error = ""; adding = true }, shape = RoundedCornerShape(Radius.pill),
                            colors = ButtonDefaults.buttonColors(containerColor = mint)) { Text("Добавить месячные") }
                    }
                }
            }

            // phase 28-day ruler
            if (d.phases.isNotEmpty()) {
                item { Text("28-дневный цикл", style = MaterialTheme.typography.titleSmall) }
                items(d.phases.size) { i ->
                    val p = d.phases[i]
                    // A phase name missing from PHASE_COLORS falls back to the card surface
                    // colour, then gets the same 20% alpha tint.
                    val color = PHASE_COLORS[p.name] ?: surface
                    Row(Modifier.fillMaxWidth().background(color.copy(alpha = 0.2f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("Дни ${p.start}-${p.end}", style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier.width(80.dp))
                        Text(p.label, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }

            if (d.log.isNotEmpty()) {
                item { Text("Клиентский журнал", style = MaterialTheme.typography.titleSmall,
                    color = onDarkMuted) }
                items(d.log.size) { i ->
                    val e = d.log[i]
                    Card(shape = RoundedCornerShape(Radius.md), colors = CardDefaults.cardColors(containerColor = surface),
                        modifier = Modifier.fillMaxWidth()) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                            Column(Modifier.weight(1f)) {
                                Text(e.logDate, fontWeight = FontWeight.Medium)
                                if (e.period) Text("Начало месячных", color = danger, style = MaterialTheme.typography.labelSmall)
                                // isNullOrBlank lets comment smart-cast to non-null for the Text
                                // call.
                                if (!e.comment.isNullOrBlank()) Text(e.comment, color = onDarkMuted, style = MaterialTheme.typography.labelSmall)
                            }
                            // Each delete is launched under a key built from the entry id, and the
                            // list reloads only after deleteCycle returns.
                            TextButton(onClick = { scope.launch("cy-${e.id}") {
                                ApiCrm.deleteCycle(e.id); reload()
                            } }) { Text("Удалить", color = danger) }
                        }
                    }
                }
            }
        }
        }
    }

    // The dialog stays composed while adding is true. Both dismissal paths just reset that flag.
    if (adding) {
        AlertDialog(onDismissRequest = { adding = false }, confirmButton = {
            TextButton(onClick = {
                error = ""
                scope.apiCall("cydate", { adding = false }, tick, { error = it.message ?: "Ошибка" }) {
                    // The date is added first and then the screen reloads inside the same call.
                    // The lambda setting adding to false closes the dialog, and the error lambda
                    // puts the message, or a fallback text, into error.
                    ApiCrm.addCycleDate(newDate); reload()
                }
            }) { Text("Сохранить") }
        }, dismissButton = { TextButton(onClick = { adding = false }) { Text("Закрыть") } },
            title = { Text("Месячные") }, text = {
                Column {
                    DateField("Дата", newDate, { newDate = it }, Modifier.fillMaxWidth(), singleMonth = false)
                    if (error.isNotBlank()) {
                        Spacer(Modifier.height(6.dp))
                        Text(error, color = danger, fontSize = 12.sp)
                    }
                }
            })
    }
}
