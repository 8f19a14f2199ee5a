package online.solnevel.client.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.solnevel.client.net.Prescription

private fun conclusionCardValue(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setConclusionCardValue(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

// Card of a single prescription: drug, dosage and regimen, period, doctor, comment and basis.
@Composable
internal fun DrugCard(prescription: Prescription) {
    ElevatedCard(modifier = Modifier.fillMaxWidth().padding(bottom = Spacing.sm)) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text(prescription.drug_name, fontWeight = FontWeight.Bold)
            // Blank parts are dropped before joining, so no stray separator shows: dosage "5 mg"
            // with a blank regimen gives just "5 mg".
            val line = listOf(prescription.dosage, prescription.regimen).filter { it.isNotBlank() }.joinToString(" · ")
            if (line.isNotBlank()) Text(line, fontSize = 13.sp)
            val period = buildString {
                if (prescription.start_date.isNotBlank()) append("с ${formatDate(prescription.start_date)}")
                if (prescription.end_date.isNotBlank()) append(" по ${formatDate(prescription.end_date)}")
            }
            // This line is always emitted, even when both period and doctor are blank.
            Text(listOf(period, prescription.doctor_name).filter { it.isNotBlank() }.joinToString(" · "), fontSize = 12.sp, color = MaterialTheme.colorScheme.outline)
            if (prescription.comment.isNotBlank()) Text(prescription.comment, fontSize = 12.sp)
            if (prescription.basis.isNotBlank()) {
                // A basis code missing from BASIS_RU gives an empty label, so only the date and
                // place follow "Основание:".
                val basisRu = BASIS_RU[prescription.basis] ?: ""
                val tail = (if (prescription.basis_date.isNotBlank()) " ${formatDate(prescription.basis_date)}" else "") +
                    (if (prescription.basis_place.isNotBlank()) ", ${prescription.basis_place}" else "")
                Text("Основание: $basisRu$tail", fontSize = 12.sp, color = MaterialTheme.colorScheme.outline)
            }
            // Only whether a confirmation time exists matters here; its value is never shown.
            if (prescription.strong_confirmed_at != null) {
                Text("Рецепт выписан на очном приёме в установленном порядке.", fontSize = 12.sp, color = gold)
            }
        }
    }
}
