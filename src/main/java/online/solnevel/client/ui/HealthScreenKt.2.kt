package online.solnevel.client.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.solnevel.client.net.ApiCrm
import online.solnevel.client.net.DynPoint
import online.solnevel.client.net.LabResult

/*
 * Dynamics dialog: loads the marker's history, then draws a chart and a
 * list of readings. A failed load is shown as an empty history.
 */
@Composable
fun DynamicsDialog(uid: Int, r: LabResult, onDismiss: () -> Unit) {
    // Null means still loading, which is kept distinct from an empty result.
    val points = remember { mutableStateOf<List<DynPoint>?>(null) }
    // Keyed on marker_id only, so the load restarts when the marker changes but not when uid
    // changes.
    LaunchedEffect(r.marker_id) {
        // Any failure becomes an empty list, so a failed load shows the same message as a marker
        // with no history.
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
                    pts.isEmpty() -> MutedText("Пока одна точка — динамика появится со следующей сдачей.")
                    else -> {
                        // Nulls are dropped only for the chart, so it can have fewer points than
                        // the list below: three readings with one missing value give a two-point
                        // line but three rows.
                        val series = pts.mapNotNull { it.value }
                        LineChart(series)
                        Spacer(Modifier.height(Spacing.sm))
                        MutedText("Референс у разных лабораторий отличается — смотрите его на бланке каждой сдачи.")
                        Spacer(Modifier.height(Spacing.sm))
                        // Rows are listed in reverse of the returned order, while the chart keeps
                        // that order.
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
