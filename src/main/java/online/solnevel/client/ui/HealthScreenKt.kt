package online.solnevel.client.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import online.solnevel.client.net.ControlTask
import online.solnevel.client.net.User

// Loads all sections in parallel, then publishes them together.
internal suspend fun reloadHealthData(user: User, state: MutableState<HealthData>) = coroutineScope {
    // All seven loads start before any await, so they run concurrently. If one throws,
    // coroutineScope cancels the rest and the exception propagates, leaving state.value unchanged.
    val tasks = async { healthScreenControlTasks() }
    val conclusions = async { HealthScreenConclusionsLoader().load() }
    val drugs = async { HealthScreenPrescriptionsLoader(user).load() }
    val panels = async { HealthScreenLabPanelsLoader(user).load() }
    val kb = async { HealthScreenKbLinksLoader().load() }
    val providers = async { HealthScreenProvidersLoader().load() }
    val records = async { HealthScreenMedRecordsLoader().load() }
    // State is assigned once, after every section has loaded, so observers never see old and new
    // sections mixed.
    state.value =
        HealthData(tasks.await(), conclusions.await(), drugs.await(), panels.await(), kb.await(), providers.await(), records.await())
}

@Composable
internal fun ControlTaskRow(task: ControlTask) {
    // Exact, case-sensitive match; any other status, including blank, gets the gold tone and no
    // overdue suffix.
    val isOverdue = task.status == "overdue"
    val tone = if (isOverdue) danger else gold
    ElevatedCard(Modifier.fillMaxWidth().padding(bottom = Spacing.sm)) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Dot(tone, size = 12)
            Spacer(Modifier.width(12.dp))
            // Weight makes the text column fill the width left after the dot and spacer.
            Column(Modifier.weight(1f)) {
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
