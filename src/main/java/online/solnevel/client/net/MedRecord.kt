/*
 * Holds one medical record for kotlinx serialization, and every field has a default, so keys
 * missing from the input decode as empty, zero or null.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable

/**
 * Serialized keys match the property names exactly, including the snake_case ones.
 */
@Serializable
data class MedRecord(
    val id: Int = 0,
    val date: String = "",
    val record_type: String = "",
    val complaints: String = "",
    val objective: String = "",
    val diagnosis: String = "",
    val prescriptions: String = "",
    val control_plan: String = "",
    val comment: String = "",
    val doctor_name: String = "",
    val doctor_entity: String? = null,
)
