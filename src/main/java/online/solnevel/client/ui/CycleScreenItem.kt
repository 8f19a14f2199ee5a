/*
 * Renders one lazy-list card for the cycle tab from a CycleStatus: a prompt to log the first day
 * when no data exists, otherwise a tinted circle with the cycle day, the phase name and hint, and
 * a line of known facts. The card reads the status and writes only the two caller-owned states,
 * which its button sets.
 */
package online.solnevel.client.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.solnevel.client.net.CycleStatus

// -- Вкладка «Цикл» --------------------

// Card with the current cycle status; the button opens the dialog for logging the first day.
@Composable
internal fun LazyItemScope.CycleStatusItem(
  st: CycleStatus,
  adding: MutableState<Boolean>,
  error: MutableState<String?>,
) {
  ElevatedCard(Modifier.fillMaxWidth()) {
    Column(
      Modifier.padding(20.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      // With no data, only the prompt is drawn and none of the day, phase or fact fields are read.
      if (!st.has_data) {
        Text("🌸", fontSize = 42.sp)
        Spacer(Modifier.height(Spacing.sm))
        Text("Отметьте первый день менструации", fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        MutedText("Дальше день цикла и фаза будут считаться сами, а тренер увидит, когда снижать нагрузку.")
      } else {
        // A phase key missing from PHASE_COLORS falls back to green, and the circle uses the same
        // color at 16% opacity.
        val phaseColor = PHASE_COLORS[st.phase] ?: green
        Box(
          modifier = Modifier
            .size(120.dp)
            .background(phaseColor.copy(alpha = 0.16f), CircleShape),
          contentAlignment = Alignment.Center,
        ) {
          Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // A null day shows a dash, so the circle keeps its layout.
            Text("${st.day ?: "—"}", color = phaseColor, fontSize = 40.sp, fontWeight = FontWeight.ExtraBold)
            Text("день цикла", color = MaterialTheme.colorScheme.outline, fontSize = 12.sp)
          }
        }
        Spacer(Modifier.height(Spacing.md))
        Text(st.phase_name, color = phaseColor, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // A blank hint is skipped together with its spacer, leaving no empty gap.
        if (st.phase_hint.isNotBlank()) {
          Spacer(Modifier.height(6.dp))
          Text(st.phase_hint, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(Spacing.md))
        // listOfNotNull drops missing facts: cycle_length 28 with a blank next_expected yields
        // only "длина цикла 28 дн."; if both are missing, an empty line is drawn.
        val facts = listOfNotNull(
          st.cycle_length?.let { "длина цикла $it дн." },
          st.next_expected.takeIf { it.isNotBlank() }?.let { "следующая ожидается ${formatDate(it)}" },
        )
        MutedText(facts.joinToString(" · "))
      }
      Spacer(Modifier.height(Spacing.lg))
      // Shown in both branches; the click opens logging by setting adding to true and clears any
      // previous error at the same moment.
      Button(
        onClick = {
          adding.value = true
          error.value = null
        },
        shape = pill,
        colors = ButtonDefaults.buttonColors(containerColor = coral),
      ) { Text("+ Отметить первый день", fontWeight = FontWeight.Bold) }
    }
  }
}
