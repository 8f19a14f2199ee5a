/*
 * Sends a medical-consent refusal for the row's doctor with the given text; it must be called from
 * a coroutine.
 */
package online.solnevel.client.ui

import online.solnevel.client.net.ApiCrm
import online.solnevel.client.net.MedicalConsentRow

internal class LegalScreenRefusalSend(
    private val row: MedicalConsentRow,
    private val text: String,
) {
    suspend operator fun invoke() {
        ApiCrm.medicalConsent(row.doctor_id, "refusal", text)
    }
}
