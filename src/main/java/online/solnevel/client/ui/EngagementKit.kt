/*
 * Compose pieces that let a client act on one appointment and open monthly reports.
 * AppointmentExtras shows a video-call entry for online appointments. It then shows attendance
 * controls that send "confirm" or "reschedule" through ApiCrm.attend, and it calls onChanged after
 * a successful request so the caller can reload. MonthReportCard asks ApiCrm.reportLink for the
 * previous or current month and hands the returned path to an ACTION_VIEW intent. Each composable
 * keeps its own remembered error text, clears it before every request and fills it from the
 * exception message on failure.
 */
package online.solnevel.client.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import java.time.LocalDate
import kotlinx.coroutines.launch
import online.solnevel.client.net.ApiCrm
import online.solnevel.client.net.AppFeatures
import online.solnevel.client.net.Appointment

/**
 * Lowercase month names at indexes 0..11, so callers subtract one from LocalDate.monthValue, which
 * runs 1..12.
 */
internal val MONTHS_RU = listOf(
    "январь", "февраль", "март", "апрель", "май", "июнь",
    "июль", "август", "сентябрь", "октябрь", "ноябрь", "декабрь",
)

/**
 * Emits nothing beyond the video section unless the appointment is pending or confirmed and not in
 * the past. A scheduled_date equal to today's string still passes, so same-day appointments keep
 * their controls.
 */
@Composable
fun AppointmentExtras(appointment: Appointment, onChanged: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var error by remember { mutableStateOf("") }
    var showNoteDialog by remember { mutableStateOf(false) }
    // ISO dates compare correctly as strings
    val canReschedule = appointment.status in setOf("pending", "confirmed") &&
        appointment.scheduled_date >= LocalDate.now().toString()

    // Sits before the early return, so an online appointment shows its video entry even when it
    // can no longer be confirmed or moved.
    if (appointment.format == "online" && AppFeatures.video) {
        Spacer(Modifier.height(8.dp))
        // A blank URL means no link has been set yet, so a hint replaces the button.
        if (appointment.video_url.isNotBlank()) {
            Button(
                onClick = {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(appointment.video_url)),
                    )
                },
                shape = RoundedCornerShape(50),
                colors = ButtonDefaults.buttonColors(containerColor = green),
            ) { Text("Войти в видеозвонок") }
        } else {
            Text(
                "🎥 Онлайн — ссылку пришлёт специалист",
                color = MaterialTheme.colorScheme.outline,
                fontSize = 13.sp,
            )
        }
    }

    // For appointments that fail the check, neither the attendance controls, the error line nor
    // the dialog composes.
    if (!canReschedule) return
    Spacer(Modifier.height(8.dp))
    // Branch order sets priority: an appointment with both timestamps set shows only the
    // reschedule message.
    when {
        appointment.reschedule_requested_at != null -> Text(
            "🕒 Вы попросили перенести — специалист предложит новое время",
            color = coralDark, fontSize = 13.sp,
        )
        appointment.client_confirmed_at != null -> Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("✅ Вы подтвердили, что придёте", color = greenDark, fontSize = 13.sp)
            // A client who already confirmed can still ask to move through the same dialog.
            TextButton(onClick = { showNoteDialog = true }) { Text("Попросить перенести") }
        }
        else -> Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedButton(
                onClick = {
                    scope.launch {
                        // Cleared first so an old failure message does not linger while the new
                        // request runs.
                        error = ""
                        // Success only notifies the parent, and the shown branch changes only when
                        // a new appointment is passed back in. Failure falls back to a fixed
                        // message when the exception has none.
                        runCatching { ApiCrm.attend(appointment.id, "confirm") }
                            .onSuccess { onChanged() }
                            .onFailure { error = it.message ?: "Не удалось отправить" }
                    }
                },
                shape = RoundedCornerShape(50),
            ) { Text("Подтвердить") }
            TextButton(onClick = { showNoteDialog = true }) { Text("Не смогу прийти") }
        }
    }
    if (error.isNotBlank()) Text(error, color = danger, fontSize = 12.sp)

    if (showNoteDialog) {
        // Remembered inside the if block, so the text is forgotten when the dialog leaves
        // composition and a reopened dialog starts empty.
        var note by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showNoteDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        error = ""
                        runCatching {
                            // The trimmed note may be empty because the field is optional.
                            ApiCrm.attend(appointment.id, "reschedule", note.trim())
                        }
                            .onSuccess {
                                // The dialog closes only on success. On failure it stays open with
                                // the typed note kept, and the error appears under the buttons.
                                showNoteDialog = false
                                note = ""
                                onChanged()
                            }
                            .onFailure { error = it.message ?: "Не удалось отправить" }
                    }
                }) { Text("Отправить") }
            },
            dismissButton = {
                TextButton(onClick = { showNoteDialog = false }) { Text("Отмена") }
            },
            title = { Text("Попросить перенести") },
            text = {
                Column {
                    Text("Когда вам удобно? Специалист подберёт новое время.", fontSize = 14.sp)
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = note,
                        onValueChange = { note = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Пожелание (необязательно)") },
                        minLines = 2,
                    )
                }
            },
        )
    }
}

@Composable
fun MonthReportCard(visible: Boolean) {
    // Returning before any remember call is allowed here because the whole card either composes or
    // not.
    if (!visible) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }

    fun open(month: String) {
        busy = true
        error = ""
        // The request runs off the click handler. The buttons are already disabled through busy,
        // which keeps a second tap from starting an overlapping request.
        scope.launch {
            runCatching { ApiCrm.reportLink(month) }
                .onSuccess { link ->
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example" + link)),
                    )
                }
                .onFailure { error = it.message ?: "Не удалось открыть отчёт" }
            // Placed after runCatching inside the coroutine, so busy drops only when the request
            // has finished, whether it succeeded or failed.
            busy = false
        }
    }

    // Zero-padded year-month key, so month 3 becomes "03" and the key sorts like an ISO prefix.
    fun key(d: LocalDate) = "%04d-%02d".format(d.year, d.monthValue)

    val now = LocalDate.now()
    // minusMonths rolls the year back as well, so in January this yields December of the prior
    // year for both the key and the label.
    val prev = now.minusMonths(1)

    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("📊", fontSize = 22.sp)
                Spacer(Modifier.width(10.dp))
                // The weight lets the text take the free width and pushes the spinner to the row's
                // end.
                Column(Modifier.weight(1f)) {
                    Text("Отчёт за месяц", fontWeight = FontWeight.Bold)
                    Text(
                        "Вес, активность, питание, самочувствие и комментарии команды",
                        color = MaterialTheme.colorScheme.outline,
                        fontSize = 12.sp,
                    )
                }
                if (busy) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = { open(key(prev)) },
                    enabled = !busy,
                    shape = RoundedCornerShape(50),
                ) {
                    // Month names are stored lowercase, so only the first character is raised for
                    // the button label.
                    Text("${MONTHS_RU[prev.monthValue - 1]} ${prev.year}".replaceFirstChar { it.uppercase() })
                }
                OutlinedButton(
                    onClick = { open(key(now)) },
                    enabled = !busy,
                    shape = RoundedCornerShape(50),
                ) {
                    Text("${MONTHS_RU[now.monthValue - 1]} ${now.year}".replaceFirstChar { it.uppercase() })
                }
            }
            if (error.isNotBlank()) Text(error, color = danger, fontSize = 12.sp)
        }
    }
}
