/*
 * Holds one conclusion record as a kotlinx.serialization data class, whose property names serve as
 * the encoded keys.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that lacks a key still builds an object. Only
 * sent_to_client_at may be null; missing text falls back to an empty string, and id to 0.
 */
@Serializable
data class Conclusion(
    val id: Int = 0,
    val date: String = "",
    val record_type: String = "",
    val complaints: String = "",
    val objective: String = "",
    val diagnosis: String = "",
    val prescriptions: String = "",
    val trainer_notes: String = "",
    val control_plan: String = "",
    val comment: String = "",
    val file_path: String = "",
    val sent_to_client_at: String? = null,
    val doctor_name: String = "",
    val disclaimer: String = "",
    val original_note: String = "",
    val file_label: String = ""
)
