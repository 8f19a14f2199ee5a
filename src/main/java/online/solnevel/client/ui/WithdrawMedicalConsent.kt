package online.solnevel.client.ui

import online.solnevel.client.net.ApiCrm
import online.solnevel.client.net.MedicalConsentRow

/** Отозвать медицинское согласие, данное врачу из строки. */
internal suspend inline fun withdrawMedicalConsent(row: MedicalConsentRow) {
    // Only the row's doctor_id is sent, with the action "withdraw".
    ApiCrm.medicalConsent(row.doctor_id, "withdraw")
}
