/*
 * Holds one upsell offer as a serializable value, so keys missing from the input fall back to
 * these defaults.
 */
package online.solnevel.client.net

import kotlinx.serialization.Serializable

/**
 * Serialized keys are the snake_case property names exactly as written.
 */
@Serializable
data class UpsellOffer(
    val current_tariff_name: String = "",
    val tariff_id: Int = 0,
    val tariff_name: String = "",
    val price: Double = 0.0,
    val extra_price: Double = 0.0,
    val adds: List<String> = emptyList()
)
