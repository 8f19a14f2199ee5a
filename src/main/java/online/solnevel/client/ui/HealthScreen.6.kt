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
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.solnevel.client.net.MedRecords

/** Мед.записи — таблица-журнал приёмов (разворачиваемые строки). */
@Composable
internal fun RecordsCard(data: MedRecords) {
    // Holds the id of the single expanded record, or null when all are collapsed. Tapping the open
    // row collapses it, and tapping another moves the expansion there. Records sharing an id
    // expand together.
    var open by remember { mutableStateOf<Int?>(null) }
    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp)) {
            data.records.forEach { r ->
                Row(modifier = Modifier.fillMaxWidth().clickable { open = if (open == r.id) null else r.id }
                    .padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // A record_type missing from REC_TYPE_RU falls back to "Приём".
                        Text(formatDate(r.date) + " · " + (REC_TYPE_RU[r.record_type] ?: "Приём"), fontWeight = FontWeight.SemiBold)
                        // Null and blank names are dropped. If both are absent this line renders
                        // empty.
                        Text(listOfNotNull(r.doctor_name, r.doctor_entity).filter { it.isNotBlank() }.joinToString(" · "),
                            color = MaterialTheme.colorScheme.outline, fontSize = 12.sp)
                    }
                    Icon(if (open == r.id) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, contentDescription = null)
                }
                if (open == r.id) {
                    // Sections keep this fixed order, and blank fields are skipped entirely.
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
            // The note and its spacing appear only when the note has visible text.
            if (data.note.isNotBlank()) { Spacer(Modifier.height(Spacing.sm)); MutedText(data.note) }
        }
    }
}
