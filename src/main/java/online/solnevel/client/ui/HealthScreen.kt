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

// Conclusion card: a tappable header with the date and doctor, and an expandable body
// with the non-blank sections, an optional file button and the disclaimer.
@Composable
private fun ConclusionCard(conclusion: Conclusion, initiallyExpanded: Boolean) {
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
                    }) { FilePathButtonLabel(conclusion) }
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
