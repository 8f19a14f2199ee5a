package online.solnevel.client.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.solnevel.client.net.LabPanel
import online.solnevel.client.net.LabResult

// Draws one lab panel as an elevated card with its date, laboratory name
// and a tappable row for each result.
@Composable
internal fun PanelCard(panel: LabPanel, onMarker: (LabResult) -> Unit) {
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(formatDate(panel.date), fontWeight = FontWeight.Bold)
                // The spacer is added only with the name, so a blank name leaves no trailing gap.
                if (panel.lab_name.isNotBlank()) {
                    Spacer(Modifier.width(8.dp))
                    Text(panel.lab_name, color = MaterialTheme.colorScheme.outline, fontSize = 12.sp)
                }
            }
            Spacer(Modifier.height(Spacing.sm))
            for (r in panel.results) {
                // clickable comes before padding, so the 7dp vertical padding is part of the
                // tappable area.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { onMarker(r) }
                        .padding(vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) takes the leftover width and pushes the value to the row's right
                    // edge.
                    Column(Modifier.weight(1f)) {
                        Text(r.marker_name, fontSize = 14.sp)
                        // A non-blank ref_display is shown as given. Otherwise the range is built
                        // from ref_low and ref_high, with the unit appended.
                        val ref = r.ref_display.ifBlank { "${fmtRef(r.ref_low, r.ref_high)} ${r.unit}" }
                        Text(
                            "референс: $ref${if (r.ref_label.isNotBlank()) " · ${r.ref_label}" else ""}",
                            color = MaterialTheme.colorScheme.outline, fontSize = 11.sp,
                        )
                    }
                    // A numeric value wins. Without one, text_value is used, and a dash stands in
                    // when that is blank too. The unit is appended in every case.
                    Text(
                        "${r.value?.let(::fmtNum) ?: r.text_value.ifBlank { "—" }} ${r.unit}",
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}
