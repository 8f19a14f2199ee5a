/*
 * Defines a serializable record of doctor, entity, licence and offer details, with every field
 * defaulting to zero or an empty string.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable

/**
 * Because each property has a default, kotlinx.serialization can decode input that omits any
 * field.
 */
@Serializable
data class Executor(
    val doctor_id: Int = 0,
    val doctor_name: String = "",
    val entity: String = "",
    val inn: String = "",
    val address: String = "",
    val license_number: String = "",
    val license_works: String = "",
    val registry_checked_at: String = "",
    val offer_url: String = "",
)
