/*
 * Models one prescription record for kotlinx serialization; every property has a default, so
 * decoding still succeeds when keys are missing.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable

/**
 * Only cancelled_at and strong_confirmed_at can be null; the other text fields default to empty
 * strings.
 */
@Serializable
data class Prescription(
    val id: Int = 0,
    val drug_name: String = "",
    val dosage: String = "",
    val regimen: String = "",
    val start_date: String = "",
    val end_date: String = "",
    val status: String = "",
    val comment: String = "",
    val doctor_name: String = "",
    val cancelled_at: String? = null,
    val strong_confirmed_at: String? = null,
    val basis: String = "",
    val basis_date: String = "",
    val basis_place: String = "",
)
