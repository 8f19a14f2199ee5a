/*
 * Holds a legal summary decoded by kotlinx.serialization, with property names serving as the
 * serial keys.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable

/**
 * Every field has an empty default, so keys absent from the input still decode.
 */
@Serializable
data class LegalSummary(
    val terms_accepted_at: String = "",
    val medical_consents: List<MedicalConsentRow> = emptyList(),
    val share: Map<String, Boolean> = emptyMap(),
    val share_details: Map<String, ShareDetail> = emptyMap(),
    val signed_documents: List<SignedDoc> = emptyList(),
    val ids_note: String = "",
)
