/*
 * Decoded intake form with its section schema, raw JSON answers, optional timestamps and
 * filled/total counts.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Every field has a default, so decoding accepts JSON missing any key.
 */
@Serializable
data class IntakeData(
    val schema: List<IntakeSection> = emptyList(),
    val answers: JsonObject = JsonObject(emptyMap()),
    val submitted_at: String? = null,
    val updated_at: String? = null,
    val filled: Int = 0,
    val total: Int = 0,
)
