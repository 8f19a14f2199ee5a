package online.solnevel.client.ui

import online.solnevel.client.net.ApiCrm
import online.solnevel.client.net.MedRecords

// Falls back to empty records if the request fails.
class HealthScreenMedRecordsLoader {
    /**
     * Callers never receive the exception, only a default-constructed MedRecords.
     */
    suspend fun load(): MedRecords = runCatching { ApiCrm.myMedicalRecords() }.getOrDefault(MedRecords())
}
