/*
 * Renders the submit button for a medical-consent refusal on one doctor's row, using the text held
 * in shared state. A click clears refusalFor and hands the refusal request to legalScreenAct
 * together with the shared error and data states.
 */
package online.solnevel.client.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import online.solnevel.client.net.ApiCrm
import online.solnevel.client.net.LegalSummary
import online.solnevel.client.net.MedicalConsentRow

internal class LegalScreenRefusalButton(
    private val scope: CoroutineScope,
    private val row: MedicalConsentRow,
    private val text: MutableState<String>,
    private val refusalFor: MutableState<MedicalConsentRow?>,
    private val error: MutableState<String?>,
    private val data: MutableState<LegalSummary?>,
) {
    @Composable
    operator fun invoke() {
            // The button is enabled only when the text has a non-whitespace character, so the
            // trimmed message sent is never empty.
            Button(
                onClick = {
                    val msg = text.value.trim()
                    refusalFor.value = null
                    legalScreenAct(scope, error, data) {
                        ApiCrm.medicalConsent(row.doctor_id, "refusal", msg)
                    }
                },
                enabled = text.value.isNotBlank(),
            ) { Text("Отправить отказ") }
    }
}
